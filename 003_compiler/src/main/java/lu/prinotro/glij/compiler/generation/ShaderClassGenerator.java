/*
 * Turns one annotated shader method into Java source with JavaPoet: javaClass emits a wrapper
 * class extending the engine's ComputeShader or RenderShader, and delegate emits the statement
 * block that stands in for the method body and drives that wrapper. Parameters fall into three
 * groups used by both outputs: control parameters carrying Blocking, GroupSize, CacheManager,
 * ShaderCache or LocalSize, draw parameters typed Mesh, and bound parameters, which are all the
 * rest. The generated bindResources, render and dispatch methods declare the parameters that
 * delegate later passes by name, so both outputs must classify parameters the same way. Binding
 * plans supply uniform names and statement text that is inserted as written.
 */
package lu.prinotro.glij.compiler.generation;

import com.squareup.javapoet.AnnotationSpec;
import com.squareup.javapoet.ArrayTypeName;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import java.util.List;
import java.util.Locale;

import javax.lang.model.element.Modifier;

import lu.prinotro.glij.binding.BindingPlan;
import lu.prinotro.glij.binding.ParameterSpec;
import lu.prinotro.glij.compiler.ast.MethodInfo;

public final class ShaderClassGenerator {

	/**
	 * Package prefix of the engine types the generated code refers to; they are wrapped in
	 * ClassName so JavaPoet writes their imports.
	 */
	private static final String ENGINE = "lu.prinotro.standalone.gameengine";
	private static final String GL = ENGINE + ".generated.gl_wrapper.GL_W";

	private ShaderClassGenerator() {
	}

	/**
	 * Control parameters steer caching or dispatch and are never passed to bindResources or
	 * render, even when typed Mesh.
	 */
	public static boolean isControl(ParameterSpec p) {
		return p.has("Blocking") || p.has("GroupSize") || p.has("CacheManager") || p.has("ShaderCache") || p.has("LocalSize");
	}

	/**
	 * Compares only the simple type name, so a class named Mesh in any package counts as a draw
	 * target.
	 */
	public static boolean isDraw(ParameterSpec p) {
		return "Mesh".equals(p.simpleType());
	}

	/**
	 * Keeps declaration order, which becomes the parameter order of the generated bindResources
	 * and the argument order delegate writes.
	 */
	public static List<ParameterSpec> boundParameters(MethodInfo method) {
		return method.parameters().stream().filter(p -> !isControl(p) && !isDraw(p)).toList();
	}

	private static List<ParameterSpec> drawParameters(MethodInfo method) {
		return method.parameters().stream().filter(p -> !isControl(p) && isDraw(p)).toList();
	}

	private static String names(List<ParameterSpec> params) {
		return String.join(", ", params.stream().map(ParameterSpec::name).toList());
	}

	/**
	 * Resolves source-text types by recursion: primitives map directly, a trailing [] is peeled
	 * one level at a time, generic arguments are resolved one by one, and other names are
	 * qualified through imports; int[][] becomes an array of typeOf("int[]"), which is an array of
	 * int.
	 */
	private static TypeName typeOf(String raw, MethodInfo method) {
		String type = raw.trim();
		return switch (type) {
			case "boolean" -> TypeName.BOOLEAN;
			case "byte" -> TypeName.BYTE;
			case "short" -> TypeName.SHORT;
			case "int" -> TypeName.INT;
			case "long" -> TypeName.LONG;
			case "float" -> TypeName.FLOAT;
			case "double" -> TypeName.DOUBLE;
			case "char" -> TypeName.CHAR;
			default -> {
				if (type.endsWith("[]")) {
					yield ArrayTypeName.of(typeOf(type.substring(0, type.length() - 2), method));
				}

				if (type.contains("<")) {
					String base = type.substring(0, type.indexOf('<')).trim();
					String args = type.substring(type.indexOf('<') + 1, type.lastIndexOf('>'));
					// Only commas outside nested brackets separate the arguments, so "String, Map<A, B>"
					// gives two.
					StringBuilder separated = new StringBuilder(args);
					// In "String, List<Integer>" the comma at index 6 sits at depth 0 and becomes
					// ';', so the split yields "String" and " List<Integer>", whose leading space
					// the recursive trim removes.
					for (int i = 0, depth = 0; i < separated.length(); i++) {
						depth += separated.charAt(i) == '<' ? 1 : separated.charAt(i) == '>' ? -1 : 0;
						if (depth == 0 && separated.charAt(i) == ',') separated.setCharAt(i, ';');
					}
					String[] parts = separated.toString().split(";");
					TypeName[] resolved = new TypeName[parts.length];

					for (int i = 0; i < parts.length; i++) {
						resolved[i] = typeOf(parts[i], method);
					}

					yield ParameterizedTypeName.get((ClassName) typeOf(base, method), resolved);
				}

				String fullyQualified = type;

				// resolve simple names through the source file's imports
				if (!type.contains(".")) {
					// Each import line is reduced to its dotted name, so "import static a.b.C;"
					// becomes "a.b.C"; the first one ending in "." plus the simple name wins, a
					// wildcard import never matches, and with no match the name stays unqualified.
					for (String imported : method.imports()) {
						String imp = imported.strip().replace("import ", "").replace("static ", "").replace(";", "").strip();

						if (imp.endsWith("." + type)) {
							fullyQualified = imp;
							break;
						}
					}
				}

				yield ClassName.bestGuess(fullyQualified);
			}
		};
	}

	/**
	 * Adds one parameter per spec in list order and returns the same builder for chaining.
	 */
	private static MethodSpec.Builder params(MethodSpec.Builder method, List<ParameterSpec> parameters, MethodInfo info) {
		for (ParameterSpec p : parameters) {
			method.addParameter(typeOf(p.javaType(), info), p.name());
		}

		return method;
	}

	/**
	 * Puts an underscore at each lower-to-upper case boundary, turns other non-alphanumerics into
	 * underscores and upper-cases with Locale.ROOT so the default locale cannot alter letters;
	 * "lightPos" gives "LIGHT_POS" and "u.tint" gives "U_TINT".
	 */
	private static String constantName(String name) {
		return name.replaceAll("([a-z])([A-Z])", "$1_$2").replaceAll("[^A-Za-z0-9_]", "_").toUpperCase(Locale.ROOT);
	}

	/**
	 * The class is placed in the method's own package; resourceBase is the classpath path of the
	 * shader sources without extension, to which .comp, or .vert and .frag, is appended.
	 */
	public static String javaClass(MethodInfo method, List<BindingPlan> plans, String name, String resourceBase) {
		boolean compute = method.has("GlCompute");
		ClassName parent = ClassName.bestGuess(ENGINE + ".graph.shader." + (compute ? "ComputeShader" : "RenderShader"));

		TypeSpec.Builder clazz = TypeSpec.classBuilder(name).addModifiers(Modifier.PUBLIC, Modifier.FINAL).superclass(parent).addAnnotation(
				AnnotationSpec.builder(ClassName.get("javax.annotation.processing", "Generated")).addMember("value", "$S", "GLiJ").build());

		if (compute) {
			// The work-group size comes from the LocalSize annotation, each missing component
			// defaulting to 1, and the same constant is handed to both the loader and the
			// superclass in the constructor.
			clazz.addField(FieldSpec.builder(ClassName.bestGuess("org.joml.Vector3ic"), "LOCAL_SIZE", Modifier.PUBLIC, Modifier.STATIC, Modifier.FINAL)
					.initializer("new $T($L, $L, $L)", ClassName.bestGuess("org.joml.Vector3i"), method.annotationValue("LocalSize", "x", "1"),
							method.annotationValue("LocalSize", "y", "1"), method.annotationValue("LocalSize", "z", "1"))
					.build());
		}

		// One public String constant per plan that names a uniform, holding that uniform name.
		for (BindingPlan plan : plans) {
			if (plan.uniformName() != null) {
				clazz.addField(FieldSpec.builder(String.class, constantName(plan.uniformName()), Modifier.PUBLIC, Modifier.STATIC, Modifier.FINAL)
						.initializer("$S", plan.uniformName())
						.build());
			}
		}

		ClassName part = ClassName.bestGuess(ENGINE + ".graph.shader.part.AbstractShaderPart");
		MethodSpec.Builder constructor = MethodSpec.constructorBuilder().addModifiers(Modifier.PUBLIC);

		if (compute) {
			ClassName computePart = ClassName.bestGuess(ENGINE + ".graph.shader.part.ComputeShaderPart");
			constructor.addStatement("super(($T) $T.load($S, getBaseBuildingDeps(LOCAL_SIZE)), LOCAL_SIZE)", computePart, part,
					"classpath:/" + resourceBase + ".comp");
		} else {
			// Vertex and fragment sources are sibling resources: base shaders/blur gives
			// classpath:/shaders/blur.vert and classpath:/shaders/blur.frag.
			constructor.addStatement("super($T.load($S), $T.load($S))", part, "classpath:/" + resourceBase + ".vert", part,
					"classpath:/" + resourceBase + ".frag");
		}

		clazz.addMethod(constructor.build());
		MethodSpec.Builder uniforms = MethodSpec.methodBuilder("createUniforms").addAnnotation(Override.class).addModifiers(Modifier.PUBLIC).returns(TypeName.VOID);

		// Only compute shaders call the superclass createUniforms first; render shaders register
		// just the plan uniforms.
		if (compute) {
			uniforms.addStatement("super.createUniforms()");
		}

		for (BindingPlan plan : plans) {
			if (plan.uniformName() != null) {
				uniforms.addStatement("super.createUniform($S)", plan.uniformName());
			}
		}

		clazz.addMethod(uniforms.build());
		MethodSpec.Builder bind = params(MethodSpec.methodBuilder("bindResources").addModifiers(Modifier.PUBLIC).returns(TypeName.VOID), boundParameters(method), method);
		bind.addStatement("super.bind()");

		// Plans with null or blank binding text add nothing; the rest are appended in plan order
		// after super.bind(), each on its own line, and may use the bound parameter names declared
		// above.
		for (BindingPlan plan : plans) {
			if (plan.javaBinding() != null && !plan.javaBinding().isBlank()) {
				bind.addCode("$L\n", plan.javaBinding());
			}
		}

		clazz.addMethod(bind.build());

		if (compute) {
			clazz.addMethod(computeDispatch(method));
		} else {
			// render declares only non-control Mesh parameters, matching what delegate passes, and
			// its body is just the plans' draw text.
			MethodSpec.Builder render = params(MethodSpec.methodBuilder("render").addModifiers(Modifier.PUBLIC).returns(TypeName.VOID), drawParameters(method), method);

			for (BindingPlan plan : plans) {
				if (plan.javaDraw() != null && !plan.javaDraw().isBlank()) {
					render.addCode("$L\n", plan.javaDraw());
				}
			}

			clazz.addMethod(render.build());
		}

		return JavaFile.builder(method.packageName(), clazz.build()).indent("    ").build().toString();
	}

	/**
	 * The optional parameters appear only when the source method has a Blocking or GroupSize
	 * parameter, always in the order blocking then groups, which is the order delegate writes its
	 * arguments in.
	 */
	private static MethodSpec computeDispatch(MethodInfo method) {
		boolean hasBlocking = method.parameters().stream().anyMatch(p -> p.has("Blocking"));
		boolean hasGroups = method.parameters().stream().anyMatch(p -> p.has("GroupSize"));
		MethodSpec.Builder dispatch = MethodSpec.methodBuilder("dispatch").addModifiers(Modifier.PUBLIC).returns(ClassName.bestGuess("lu.prinotro.glij.api.Semaphore"));

		if (hasBlocking) {
			dispatch.addParameter(TypeName.BOOLEAN, "blocking");
		}

		if (hasGroups) {
			dispatch.addParameter(ClassName.bestGuess("org.joml.Vector3ic"), "groups");
		}

		// Without such a parameter, blocking and groups become locals fixed from the annotations,
		// defaulting to true and to 1 group per axis.
		if (!hasBlocking) {
			dispatch.addStatement("boolean blocking = $L", method.annotationValue("Blocking", "value", "true"));
		}

		if (!hasGroups) {
			dispatch.addStatement("$T groups = new $T($L, $L, $L)", ClassName.bestGuess("org.joml.Vector3ic"), ClassName.bestGuess("org.joml.Vector3i"),
					method.annotationValue("GroupSize", "x", "1"), method.annotationValue("GroupSize", "y", "1"), method.annotationValue("GroupSize", "z", "1"));
		}

		ClassName gl = ClassName.bestGuess(GL);
		// After the dispatch a shader-storage barrier is issued and a fence is inserted, so
		// completion of the dispatched work can be waited on.
		dispatch.addStatement("$T.glDispatchCompute(groups.x(), groups.y(), groups.z())", gl);
		dispatch.addStatement("$T.glMemoryBarrier($T.GL_SHADER_STORAGE_BARRIER_BIT)", gl, gl);
		dispatch.addStatement("long fence = $T.glFenceSync($T.GL_SYNC_GPU_COMMANDS_COMPLETE, 0)", gl, gl);
		// Blocking path: waits with a flush and a limit of 1_000_000_000_000 nanoseconds, which is
		// 1000 seconds; the finally deletes the fence even if the wait throws, any status other
		// than already signaled or condition satisfied, such as a timeout, raises
		// IllegalStateException, and the method returns null.
		dispatch.beginControlFlow("if (blocking)");
		dispatch.addStatement("int status");
		dispatch.beginControlFlow("try");
		dispatch.addStatement("status = $T.glClientWaitSync(fence, $T.GL_SYNC_FLUSH_COMMANDS_BIT, 1_000_000_000_000L)", gl, gl);
		dispatch.nextControlFlow("finally");
		dispatch.addStatement("$T.glDeleteSync(fence)", gl);
		dispatch.endControlFlow();
		dispatch.beginControlFlow("if (status != $T.GL_ALREADY_SIGNALED && status != $T.GL_CONDITION_SATISFIED)", gl, gl);
		dispatch.addStatement("throw new $T($S)", IllegalStateException.class, "GPU sync failed");
		dispatch.endControlFlow();
		dispatch.addStatement("return null");
		dispatch.endControlFlow();
		// Non-blocking path hands the fence to a Semaphore built from three lambdas: a
		// zero-timeout poll that reports whether the fence is signaled and throws only on
		// GL_WAIT_FAILED, a flushing wait with the same 1000-second limit, and a fence deleter.
		dispatch.addCode("return new $T(\n", ClassName.bestGuess("lu.prinotro.glij.api.Semaphore"));
		dispatch.addCode("    () -> { int status = $T.glClientWaitSync(fence, 0, 0L);\n", gl);
		dispatch.addCode("        if (status == $T.GL_WAIT_FAILED) throw new IllegalStateException(\"GPU sync failed\");\n", gl);
		dispatch.addCode("        return status == $T.GL_ALREADY_SIGNALED || status == $T.GL_CONDITION_SATISFIED; },\n", gl, gl);
		dispatch.addCode("    () -> { int status = $T.glClientWaitSync(fence, $T.GL_SYNC_FLUSH_COMMANDS_BIT, 1_000_000_000_000L);\n", gl, gl);
		dispatch.addCode("        if (status != $T.GL_ALREADY_SIGNALED && status != $T.GL_CONDITION_SATISFIED) throw new IllegalStateException(\"GPU sync failed\"); },\n", gl, gl);
		dispatch.addCode("    () -> $T.glDeleteSync(fence));\n", gl);
		return dispatch.build();
	}

	/**
	 * The cache expression is the CacheManager annotation value, else the ShaderCache one, and any
	 * parameter carrying either annotation replaces it, the last such parameter winning; the
	 * wrapper instance is fetched from that cache by class, with wrapper::new as factory.
	 */
	public static String delegate(MethodInfo method, String wrapper) {
		String cache = method.annotationValue("CacheManager", "value", "");

		if (cache.isBlank()) {
			cache = method.annotationValue("ShaderCache", "value", "");
		}

		for (ParameterSpec p : method.parameters()) {
			if (p.has("CacheManager") || p.has("ShaderCache")) {
				cache = p.name();
			}
		}

		if (cache.isBlank()) {
			throw new IllegalArgumentException("@CacheManager is required on " + method.name());
		}

		// The __poly prefix keeps these generated locals apart from the method's own parameter
		// names.
		StringBuilder code = new StringBuilder("{ final var __polyCache = ").append(cache).append("; ").append("final ").append(wrapper).append(" __polyShader = __polyCache.getAbstractShader(")
				.append(wrapper).append(".class, ").append(wrapper).append("::new); ");
		code.append("__polyShader.bindResources(").append(names(boundParameters(method))).append("); ");

		if (method.has("GlCompute")) {
			String blocking = method.annotationValue("Blocking", "value", "true");
			String groups = "new org.joml.Vector3i(" + method.annotationValue("GroupSize", "x", "1") + ", " + method.annotationValue("GroupSize", "y", "1") + ", "
					+ method.annotationValue("GroupSize", "z", "1") + ")";
			boolean hasBlocking = false;
			boolean hasGroups = false;

			for (ParameterSpec p : method.parameters()) {
				if (p.has("Blocking")) {
					blocking = p.name();
					hasBlocking = true;
				}

				if (p.has("GroupSize")) {
					groups = p.name();
					hasGroups = true;
				}
			}

			// Arguments follow the parameter order of the generated dispatch: parameters wait and
			// size give "wait, size", only size gives "size", and neither gives an empty list, so
			// dispatch() uses its built-in annotation values.
			String args = (hasBlocking ? blocking : "") + (hasBlocking && hasGroups ? ", " : "") + (hasGroups ? groups : "");

			if ("void".equals(method.returnType())) {
				// A non-blocking dispatch's Semaphore is closed at once, so its fence is freed.
				code.append("final var __polySemaphore = __polyShader.dispatch(").append(args).append("); ")
						.append("if (__polySemaphore != null) __polySemaphore.close(); ");
			} else if ("Semaphore".equals(method.returnType()) || "lu.prinotro.glij.api.Semaphore".equals(method.returnType())) {
				// The caller receives the Semaphore, or null when the dispatch blocked.
				code.append("return __polyShader.dispatch(").append(args).append("); ");
			} else {
				throw new IllegalArgumentException("Compute method must return void or lu.prinotro.glij.api.Semaphore");
			}
		} else {
			// Render methods must return void and pass only their draw parameters to render.
			if (!"void".equals(method.returnType())) {
				throw new IllegalArgumentException("Render method must return void");
			}

			code.append("__polyShader.render(").append(names(drawParameters(method))).append("); ");
		}

		return code.append("}").toString();
	}

}
