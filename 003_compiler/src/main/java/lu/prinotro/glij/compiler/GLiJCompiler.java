/*
 * Turns GLiJ source files into Java sources and GLSL shader resources. A compile reads every file
 * under a source root whose name ends in a configured extension and analyzes its methods once into
 * a SourceUnit. It then builds an index of @ShaderFunction methods from all units before any unit
 * is compiled, so each file can call functions declared in any other. compileUnit writes a
 * generated wrapper class and shader files for each entry method, and finally a rewritten copy of
 * the source with its annotated bodies replaced. projectJava does the same body replacement in
 * memory only and returns offset mappings instead of writing files.
 */
package lu.prinotro.glij.compiler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lu.prinotro.glij.binding.BindingContext;
import lu.prinotro.glij.binding.BindingPlan;
import lu.prinotro.glij.binding.BindingRegistry;
import lu.prinotro.glij.binding.ParameterSpec;
import lu.prinotro.glij.binding.ShaderTarget;
import lu.prinotro.glij.compiler.ast.JavaAstAnalyzer;
import lu.prinotro.glij.compiler.ast.MethodInfo;
import lu.prinotro.glij.compiler.generation.ShaderClassGenerator;
import lu.prinotro.glij.compiler.shader.IncludeResolver;
import lu.prinotro.glij.compiler.shader.ShaderFunctionResolver;
import lu.prinotro.glij.compiler.shader.ShaderSourceGenerator;
import lu.prinotro.glij.compiler.source.MethodRegion;
import lu.prinotro.glij.compiler.source.MethodRegionFinder;

public final class GLiJCompiler {

	/**
	 * Fallbacks for the extension and for the source, Java output and resource output directories;
	 * MavenSourceLayout uses them when the POM leaves a value out.
	 */
	public static final String DEFAULT_EXTENSION = "glij",
			DEFAULT_SOURCE_DIRECTORY = "src/main/java", DEFAULT_JAVA_OUTPUT_DIRECTORY = "src/gen/java",
			DEFAULT_RESOURCE_OUTPUT_DIRECTORY = "src/gen/resources";

	/**
	 * Turns each entry-method parameter into a BindingPlan for the chosen shader target.
	 */
	private final BindingRegistry registry;

	public GLiJCompiler(BindingRegistry registry) {
		this.registry = registry;
	}

	/**
	 * Compiles every source directory of a layout, each with its own extensions,
	 * into one shared resource tree.
	 */
	public CompilationResult compile(SourceLayout layout) throws IOException {
		// Each directory is compiled on its own, so one directory's @ShaderFunction index is not
		// visible in another, while all shader files go to the shared resource tree; results are
		// concatenated in directory order.
		List<Path> javaFiles = new ArrayList<>(), shaderFiles = new ArrayList<>();
		for (SourceDirectory directory : layout.directories()) {
			CompilationResult result = compile(directory.source(), directory.output(), layout.resourcesOutput(),
					directory.fileExtensions().toArray(String[]::new));
			javaFiles.addAll(result.javaFiles());
			shaderFiles.addAll(result.shaderFiles());
		}
		return new CompilationResult(List.copyOf(javaFiles), List.copyOf(shaderFiles));
	}

	/**
	 * Accepts only the default glij extension.
	 */
	public CompilationResult compile(Path sourceRoot, Path javaRoot, Path resourcesRoot) throws IOException {
		return compile(sourceRoot, javaRoot, resourcesRoot, DEFAULT_EXTENSION);
	}

	/**
	 * Compiles one source root for the supplied GLiJ file extensions. Methods
	 * annotated {@code @ShaderFunction} anywhere under the root are available to
	 * every compiled file.
	 */
	public CompilationResult compile(Path sourceRoot, Path javaRoot, Path resourcesRoot, String... extensions)
			throws IOException {
		List<Path> javaFiles = new ArrayList<>(), shaderFiles = new ArrayList<>();
		// A missing root, or a path that is not a directory, yields an empty result and writes
		// nothing.
		if (!Files.isDirectory(sourceRoot)) {
			return new CompilationResult(List.of(), List.of());
		}

		// All units must be read before the resolver is built, because the function index spans
		// the whole root.
		Map<Path, SourceUnit> units = readUnits(sourceRoot, extensions);
		ShaderFunctionResolver resolver = functions(units, sourceRoot);
		for (Map.Entry<Path, SourceUnit> unit : units.entrySet()) {
			CompilationResult compiled = compileUnit(unit.getKey(), unit.getValue(), javaRoot, resourcesRoot, resolver);
			javaFiles.addAll(compiled.javaFiles());
			shaderFiles.addAll(compiled.shaderFiles());
		}

		return new CompilationResult(List.copyOf(javaFiles), List.copyOf(shaderFiles));
	}

	/**
	 * Incrementally compiles one GLiJ file while still using the full root as the
	 * cross-file {@code @ShaderFunction} index.
	 */
	public CompilationResult compileFile(Path file, Path sourceRoot, Path javaRoot, Path resourcesRoot)
			throws IOException {
		return compileFile(file, sourceRoot, javaRoot, resourcesRoot, DEFAULT_EXTENSION);
	}

	public CompilationResult compileFile(Path file, Path sourceRoot, Path javaRoot, Path resourcesRoot,
			String... extensions) throws IOException {
		// Every file under the root is read and analyzed again to rebuild the function index. The
		// file is put in the path form that Files.walk(sourceRoot) yields, however it was written.
		Map<Path, SourceUnit> units = readUnits(sourceRoot, extensions);
		// Example: with root src and a file given as /abs/project/src/a/B.glij while the working
		// directory is /abs/project, relativize gives a/B.glij and resolve gives src/a/B.glij, the
		// key readUnits stored. A file that is not among the walked units is not found and raises
		// the IOException below.
		file = sourceRoot.resolve(sourceRoot.toAbsolutePath().normalize().relativize(file.toAbsolutePath().normalize()));
		SourceUnit unit = units.get(file);
		if (unit == null) {
			throw new IOException("Not a configured GLiJ file under source root: " + file);
		}
		return compileUnit(file, unit, javaRoot, resourcesRoot, functions(units, sourceRoot));
	}

	/**
	 * Walks the root recursively and keeps entries whose lowercased name ends in a dot plus an
	 * accepted extension, so B.GLIJ matches glij. Sorting keeps the LinkedHashMap, and with it
	 * compile order and result order, the same from run to run.
	 */
	private static Map<Path, SourceUnit> readUnits(Path sourceRoot, String... extensions) throws IOException {
		Set<String> accepted = normalizeExtensions(extensions);
		Map<Path, SourceUnit> units = new LinkedHashMap<>();
		try (Stream<Path> files = Files.walk(sourceRoot)) {
			for (Path file : files
					.filter(f -> accepted.stream().anyMatch(ext -> f.getFileName().toString().toLowerCase(Locale.ROOT)
							.endsWith("." + ext)))
					.sorted().toList()) {
				units.put(file, readUnit(file));
			}
		}
		return units;
	}

	private static ShaderFunctionResolver functions(Map<Path, SourceUnit> units, Path sourceRoot) {
		Map<String, List<MethodInfo>> functions = new HashMap<>();
		for (SourceUnit unit : units.values()) {
			for (MethodInfo method : unit.methods()) {
				if (method.has("ShaderFunction")) {
					String owner = method.packageName().isEmpty() ? method.className()
							: method.packageName() + "." + method.className();
					functions.computeIfAbsent(owner, ignored -> new ArrayList<>()).add(method);
				}
			}
		}
		return new ShaderFunctionResolver(functions, new IncludeResolver(sourceRoot));
	}

	/**
	 * Normalizes configured source extensions, accepting leading dots and either
	 * commas/semicolons/whitespace as separators.
	 */
	public static Set<String> normalizeExtensions(String... extensions) {
		Set<String> result = new LinkedHashSet<>();
		if (extensions != null) {
			for (String group : extensions) {
				if (group == null) {
					continue;
				}
				// Example: the group ".GLIJ, frag;x" splits into .GLIJ, frag and x, which
				// normalize to glij, frag and x; a leading separator yields an empty first token,
				// which is skipped.
				for (String token : group.split("[,;\\s]+")) {
					if (token.isBlank()) {
						continue;
					}
					// Only one leading dot is removed, so ..glij still fails the pattern below.
					String normalized = token.replaceFirst("^\\.", "").toLowerCase(Locale.ROOT);
					if (!normalized.matches("[a-z][a-z0-9_-]*")) {
						throw new IllegalArgumentException("Invalid GLiJ extension: " + token);
					}
					if ("java".equals(normalized)) {
						throw new IllegalArgumentException(
								"A .java GLiJ extension would be compiled twice by javac; use a separate extension such as .glij");
					}
					// The LinkedHashSet collapses duplicates such as glij and .GLIJ and keeps
					// first-seen order.
					result.add(normalized);
				}
			}
		}
		// Null, empty or all-blank input falls back to glij.
		if (result.isEmpty()) {
			result.add(DEFAULT_EXTENSION);
		}
		return Collections.unmodifiableSet(result);
	}

	/**
	 * Replaces every annotated GLiJ method body, braces included, with plain Java:
	 * a throwing stub for shader functions and a delegation to the generated
	 * shader class otherwise. Line breaks of the replaced bodies are preserved.
	 */
	public static JavaSourceProjection projectJava(String fileName, String originalSource) {
		List<MethodRegion> methodRegions = MethodRegionFinder.find(originalSource);
		// Without method regions the Java text equals the original and every offset maps one to
		// one.
		if (methodRegions.isEmpty()) {
			return JavaSourceProjection.identity(originalSource);
		}
		List<MethodInfo> methods = JavaAstAnalyzer.analyzeLenient(fileName,
				MethodRegionFinder.maskBodies(originalSource, methodRegions), methodRegions);
		List<JavaSourceProjection.Replacement> replacements = new ArrayList<>();
		for (MethodInfo method : methods) {
			final String javaBody;
			if (method.has("ShaderFunction")) {
				javaBody = "{ throw new UnsupportedOperationException(\"GPU-only shader function\"); }";
			} else {
				// The wrapper name must match the one compileUnit builds, because the delegation
				// calls the generated class by that name.
				String wrapper = method.className() + "_" + method.name()
						+ (method.has("GlCompute") ? "_ComputeShader" : "_RenderShader");
				javaBody = ShaderClassGenerator.delegate(method, wrapper);
			}
			// The end here is exclusive, one past the closing brace, as
			// JavaSourceProjection.Replacement expects; compileUnit's own Replacement instead
			// stores the brace offset itself.
			replacements.add(new JavaSourceProjection.Replacement(method.region().openBrace(),
					method.region().closeBrace() + 1,
					MethodRegionFinder.preserveLines(originalSource, method.region(), javaBody)));
		}
		return JavaSourceProjection.create(originalSource, replacements);
	}

	/**
	 * Swaps the last extension for .java, so Noise.glij becomes Noise.java; names reaching here
	 * contain a dot because readUnits only accepts names ending in a dot and an extension.
	 */
	private static String generatedJavaFilename(Path file) {
		String filename = file.getFileName().toString();
		return filename.substring(0, filename.lastIndexOf('.')) + ".java";
	}

	/**
	 * Reads and analyzes one file once; the masked text and the regions are passed to the
	 * analyzer, and each MethodInfo keeps the brace offsets that are later used for replacement.
	 */
	private static SourceUnit readUnit(Path file) throws IOException {
		String source = Files.readString(file);
		List<MethodRegion> regions = MethodRegionFinder.find(source);
		String masked = MethodRegionFinder.maskBodies(source, regions);
		String javaFileName = generatedJavaFilename(file);
		List<MethodInfo> methods = JavaAstAnalyzer.analyze(javaFileName, masked, regions);
		return new SourceUnit(source, methods);
	}

	private CompilationResult compileUnit(Path file, SourceUnit unit, Path javaRoot, Path resourcesRoot,
			ShaderFunctionResolver resolver) throws IOException {
		String source = unit.source();
		String javaFileName = generatedJavaFilename(file);

		List<MethodInfo> methods = unit.methods();
		List<Path> javaFiles = new ArrayList<>(), shaderFiles = new ArrayList<>();
		List<Replacement> replacements = new ArrayList<>();

		for (MethodInfo method : methods) {
			if (method.has("ShaderFunction")) {
				if (method.has("GlCompute") || method.has("GlRender")) {
					throw new IllegalArgumentException(
							"@ShaderFunction cannot also be an entry point: " + method.name());
				}
				// The end is the closing-brace offset itself; the rewrite loop below adds one to
				// make it exclusive.
				replacements.add(new Replacement(method.region().openBrace(), method.region().closeBrace(),
						MethodRegionFinder.preserveLines(source, method.region(),
								"{ throw new UnsupportedOperationException(\"GPU-only shader function\"); }")));
				continue;
			}

			boolean compute = method.has("GlCompute");
			ShaderTarget target = compute ? ShaderTarget.OPENGL_COMPUTE : ShaderTarget.OPENGL_RENDER;
			// A fresh BindingContext per method is passed to every plan call for that method's
			// parameters, so binding state is shared across one method's parameters but not
			// between methods.
			BindingContext bindings = new BindingContext();
			List<BindingPlan> plans = new ArrayList<>();
			for (ParameterSpec parameter : method.parameters()) {
				// @LocalSize is rejected for both targets, while @Blocking and @GroupSize are
				// rejected only on render methods.
				if (parameter.has("LocalSize")) {
					throw new IllegalArgumentException(
							"Runtime @LocalSize specialization is not implemented for " + method.name());
				}
				if (!compute && (parameter.has("Blocking") || parameter.has("GroupSize"))) {
					throw new IllegalArgumentException("@Blocking/@GroupSize are compute-only parameters");
				}
				plans.add(registry.plan(parameter, target, bindings));
			}

			// Example: method run in class Blur with @GlCompute gives Blur_run_ComputeShader.
			String wrapper = method.className() + "_" + method.name() + (compute ? "_ComputeShader" : "_RenderShader");
			String packageDir = method.packageName().replace('.', '/');
			// Example: a Location value of \fx\blur\ becomes fx/blur after slash conversion and
			// trimming, so base is shaders/fx/blur/Blur_run_ComputeShader; without @Location base
			// is shaders/Blur_run_ComputeShader.
			String folder = method.annotationValue("Location", "value", "").replace('\\', '/');
			folder = folder.replaceAll("^/+|/+$", "");
			// Any "..", even inside a name such as a..b, is rejected.
			if (folder.contains("..")) {
				throw new IllegalArgumentException("Invalid shader location: " + folder);
			}
			String base = "shaders/" + (folder.isBlank() ? "" : folder + "/") + wrapper;
			// The wrapper class receives base, the same resource path the shader files are written
			// to below.
			String classText = ShaderClassGenerator.javaClass(method, plans, wrapper, base);
			Path classPath = javaRoot.resolve(packageDir).resolve(wrapper + ".java");
			write(classPath, classText);
			javaFiles.add(classPath);

			// Compute writes one .comp file; render takes the generator's first stage as .vert and
			// its second as .frag. Each stage passes through the resolver with its method before
			// being written.
			if (compute) {
				String shader = ShaderSourceGenerator.compute(method, plans);
				Path path = resourcesRoot.resolve(base + ".comp");
				write(path, resolver.apply(shader, method));
				shaderFiles.add(path);
			} else {
				List<String> stages = ShaderSourceGenerator.render(method, plans);
				for (int i = 0; i < 2; i++) {
					String extension = i == 0 ? ".vert" : ".frag";
					Path path = resourcesRoot.resolve(base + extension);
					write(path, resolver.apply(stages.get(i), method));
					shaderFiles.add(path);
				}
			}

			// Replace the whole body, braces included, with the delegation while
			// keeping its line breaks so line numbers stay the same.
			replacements.add(new Replacement(method.region().openBrace(), method.region().closeBrace(),
					MethodRegionFinder.preserveLines(source, method.region(),
							ShaderClassGenerator.delegate(method, wrapper))));
		}

		// Replacements are applied from the highest start down, so each splice leaves the offsets
		// of earlier pending replacements valid; end plus one turns the inclusive closing-brace
		// offset into an exclusive one.
		StringBuilder rewritten = new StringBuilder(source);
		replacements.stream().sorted(Comparator.comparingInt(Replacement::start).reversed())
				.forEach(replacement -> rewritten.replace(replacement.start(), replacement.end() + 1,
						replacement.value()));
		// The rewritten file goes to the first method's package directory, or, when the file has
		// no analyzed methods, to the directory from its package declaration, so files without
		// shader methods are still copied to the output.
		String packageDir = methods.isEmpty() ? packageDirectoryFromSource(source)
				: methods.getFirst().packageName().replace('.', '/');
		Path javaFile = javaRoot.resolve(packageDir).resolve(javaFileName);
		write(javaFile, rewritten.toString());
		javaFiles.add(javaFile);
		return new CompilationResult(List.copyOf(javaFiles), List.copyOf(shaderFiles));
	}

	/**
	 * Example: a line package com.x.fx; yields com/x/fx; without a declaration the empty string
	 * places the file directly under javaRoot.
	 */
	private static String packageDirectoryFromSource(String source) {
		Matcher matcher = Pattern.compile("(?m)^\\s*package\\s+([\\w.]+)\\s*;").matcher(source);
		return matcher.find() ? matcher.group(1).replace('.', '/') : "";
	}

	/**
	 * Creates missing parent directories before the content check.
	 */
	private static void write(Path file, String source) throws IOException {
		Files.createDirectories(file.getParent());
		// Leave files with unchanged content untouched so their timestamps stay the same.
		if (!Files.exists(file) || !Files.readString(file).equals(source)) {
			Files.writeString(file, source);
		}
	}

	/**
	 * Here end is inclusive, the offset of the closing brace itself.
	 */
	private record Replacement(int start, int end, String value) {}

	/**
	 * Original text and analyzed methods of one file, read once and used both for the function
	 * index and for compilation.
	 */
	private record SourceUnit(String source, List<MethodInfo> methods) {}

}
