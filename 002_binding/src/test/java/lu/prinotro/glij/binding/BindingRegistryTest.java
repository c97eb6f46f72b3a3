/*
 * Exercises rule lookup in BindingRegistry, index allocation in BindingContext and the name
 * helpers in GpuNames. Rules are built with a fluent chain of rule, optional priority and
 * forPipeline, binding and register. They are then looked up with plan, which takes a parameter, a
 * shader target and a shared context. Each rule's lambda returns a plan tagged with a distinct
 * word, so the shaderDeclaration of the result shows which rule won. Two small factories keep
 * every case down to a type string.
 */
package lu.prinotro.glij.binding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class BindingRegistryTest {

	/**
	 * Only the first constructor argument carries information; it becomes the shaderDeclaration
	 * that the assertions compare.
	 */
	private static BindingPlan named(String value) {
		return new BindingPlan(value, "", "", null);
	}

	/**
	 * Every parameter is named "p" and has no annotations, so lookups differ only by type text,
	 * and error messages contain "p".
	 */
	private static ParameterSpec parameter(String type) {
		return new ParameterSpec("p", type, Map.of());
	}

	@Test
	void builderRulesMatchByTypeNameTargetAndPriority() {
		BindingRegistry registry = new BindingRegistry();
		registry.rule("org.joml.Vector3f").binding((p, t, c) -> named("low")).register()
				.rule(Float.class, Float.class).priority(60).forPipeline(ShaderTarget.OPENGL_COMPUTE).binding((p, t, c) -> named("compute")).register()
				.rule("org.joml.Vector3f").priority(70).forPipeline(ShaderTarget.OPENGL_RENDER).binding((p, t, c) -> named("render")).register();
		BindingContext context = new BindingContext();
		// The simple name "Vector3f" matches the rule registered under the qualified name. The
		// compute target leaves out the priority-70 render rule, so the default-priority rule
		// "low" is chosen.
		assertEquals("low", registry.plan(parameter("Vector3f"), ShaderTarget.OPENGL_COMPUTE, context).shaderDeclaration());
		// Under the render target both Vector3f rules match, and priority 70 beats the default.
		assertEquals("render", registry.plan(parameter("org.joml.Vector3f"), ShaderTarget.OPENGL_RENDER, context).shaderDeclaration());
		// Passing classes to rule matches their qualified name "java.lang.Float".
		assertEquals("compute", registry.plan(parameter("java.lang.Float"), ShaderTarget.OPENGL_COMPUTE, context).shaderDeclaration());
		// A type that only ends with Vector3f is not matched, and the error names the type and the
		// parameter.
		assertTrue(assertThrows(IllegalArgumentException.class, () -> registry.plan(parameter("MyVector3f"), ShaderTarget.OPENGL_COMPUTE, context))
				.getMessage().startsWith("No binding rule for MyVector3f p"));
		// The Float rule is limited to compute, so under the render target nothing matches.
		assertThrows(IllegalArgumentException.class, () -> registry.plan(parameter("Float"), ShaderTarget.OPENGL_RENDER, context));

		// This rule has the same priority as the render rule and no pipeline limit, so both apply
		// under render and plan refuses to choose.
		registry.rule("Vector3f").priority(70).binding((p, t, c) -> named("twin")).register();
		assertTrue(assertThrows(IllegalArgumentException.class, () -> registry.plan(parameter("Vector3f"), ShaderTarget.OPENGL_RENDER, context))
				.getMessage().startsWith("Ambiguous binding rules for p"));
		// The highest priority wins whatever the order: rules tied below it are not ambiguous.
		for (boolean tiesFirst : new boolean[] { true, false }) {
			// Each pass uses a fresh registry, so the order of registration is the only difference
			// between the two runs.
			BindingRegistry ordered = new BindingRegistry();
			if (!tiesFirst)
				ordered.rule("T").priority(100).binding((p, t, c) -> named("top")).register();
			ordered.rule("T").binding((p, t, c) -> named("a")).register().rule("T").binding((p, t, c) -> named("b")).register();
			if (tiesFirst)
				ordered.rule("T").priority(100).binding((p, t, c) -> named("top")).register();
			assertEquals("top", ordered.plan(parameter("T"), ShaderTarget.OPENGL_COMPUTE, context).shaderDeclaration());
		}
		// A rule with no binding cannot be registered.
		assertThrows(IllegalStateException.class, () -> registry.rule("X").register());
		// Giving the same type twice is refused as soon as rule is called, before register.
		assertThrows(IllegalArgumentException.class, () -> registry.rule("X", "X"));
	}

	@Test
	void storageAndTextureBindingsAreSeparateAndRefuseDuplicates() {
		BindingContext context = new BindingContext();
		// "fixed" asks for index 1 through a Binding annotation; "free" asks for none.
		ParameterSpec free = parameter("A"), fixed = new ParameterSpec("b", "B", Map.of("Binding", Map.of("value", "1")));
		// The explicit index is taken first. The free parameter then gets the lowest unused index,
		// 0, and on the next request skips the taken 1 and gets 2.
		assertEquals(1, context.storageBinding(fixed));
		assertEquals(0, context.storageBinding(free));
		assertEquals(2, context.storageBinding(free));
		// Texture indexes are counted apart from storage indexes, so 1 is still free here.
		assertEquals(1, context.textureBinding(fixed));
		// Asking for storage index 1 again is a duplicate, reported with the parameter name.
		assertTrue(assertThrows(IllegalArgumentException.class, () -> context.storageBinding(fixed)).getMessage()
				.equals("Duplicate or invalid binding 1 for b"));
		// A negative explicit index is refused by the same check.
		assertThrows(IllegalArgumentException.class, () -> context.textureBinding(new ParameterSpec("c", "C", Map.of("Binding", Map.of("value", "-1")))));
	}

	@Test
	void namesAndTypesAreNormalized() {
		// Names that are GLSL reserved words or types, or that start with "gl_", get the "poly_"
		// prefix; ordinary names such as "position" are left unchanged.
		assertEquals("poly_input", GpuNames.shaderName("input"));
		assertEquals("poly_gl_Pos", GpuNames.shaderName("gl_Pos"));
		for (String glsl : new String[] { "out", "uniform", "vec3", "sampler2D" })
			assertEquals("poly_" + glsl, GpuNames.shaderName(glsl));
		assertEquals("position", GpuNames.shaderName("position"));
		// simpleType drops both the package and the generic arguments.
		assertEquals("List", parameter("java.util.List<a.B>").simpleType());
	}
}
