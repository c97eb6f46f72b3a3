/*
 * Checks the engine binding rules that BindingRegistry.discover finds on the test class path. Each
 * parameter is described as a ParameterSpec of name, type and annotation values, planned for a
 * ShaderTarget, and compared with the exact GLSL declaration and Java binding code it produces. A
 * single BindingContext is shared by every plan in the test, so slots taken by one plan decide the
 * slots of the next.
 */
package lu.prinotro.glij.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

import lu.prinotro.glij.binding.BindingContext;
import lu.prinotro.glij.binding.BindingPlan;
import lu.prinotro.glij.binding.BindingRegistry;
import lu.prinotro.glij.binding.ParameterSpec;
import lu.prinotro.glij.binding.ShaderTarget;

class EngineBindingProviderTest {

	/**
	 * The registry is built again for each test instance, from the test's own class loader.
	 */
	private final BindingRegistry registry = new BindingRegistry().discover(getClass().getClassLoader());

	private BindingPlan plan(String type, String name, Map<String, Map<String, String>> annotations, ShaderTarget target, BindingContext context) {
		return registry.plan(new ParameterSpec(name, type, annotations), target, context);
	}

	@Test
	void discoveredEngineRulesPlanEachKindOfParameter() {
		BindingContext context = new BindingContext();
		BindingPlan array = plan("Vec3fAttribArray", "input", Map.of("Access", Map.of("value", "AccessMode.WRITE_ONLY")),
				ShaderTarget.OPENGL_COMPUTE, context);
		assertEquals("layout(std430, binding = 0) writeonly buffer InputBuffer { vec3 poly_input[]; };\n", array.shaderDeclaration());
		assertEquals("lu.prinotro.standalone.gameengine.generated.gl_wrapper.GL_W.glBindBufferBase("
				+ "lu.prinotro.standalone.gameengine.generated.gl_wrapper.GL_W.GL_SHADER_STORAGE_BUFFER, 0, input.getGlId());\n", array.javaBinding());
		// The write-only array took storage binding 0, so the shared context gives the next
		// storage parameter 1. This shows that planning the array reserved its slot.
		assertEquals(1, context.storageBinding(new ParameterSpec("next", "x", Map.of())));

		// The Uniform name "output" replaces the parameter name, giving the GLSL symbol
		// poly_output, which the plan also carries as its last component.
		BindingPlan uniform = plan("org.joml.Matrix4fc", "model", Map.of("Uniform", Map.of("name", "output")), ShaderTarget.OPENGL_RENDER, context);
		assertEquals(new BindingPlan("uniform mat4 poly_output;\n", "super.setUniform(\"poly_output\", model);\n", "", "poly_output"), uniform);
		assertEquals("uniform vec2 offsets;\n", plan("Vec2fAttribArray", "offsets", Map.of("Uniform", Map.of()), ShaderTarget.OPENGL_RENDER, context)
				.shaderDeclaration());
		// GpuType supplies the GLSL type for a Java type that has no mapping of its own, here
		// Object.
		assertEquals("uniform custom_t data;\n", plan("Object", "data", Map.of("Uniform", Map.of(), "GpuType", Map.of("value", "custom_t")),
				ShaderTarget.OPENGL_RENDER, context).shaderDeclaration());

		// A texture wins over @Uniform, and its sampler gets the slot it is bound to.
		BindingPlan texture = plan("DepthTexture", "depth", Map.of("Uniform", Map.of(), "Binding", Map.of("value", "3")), ShaderTarget.OPENGL_RENDER, context);
		// The Binding value 3 is used twice: the texture is bound to slot 3, and the sampler
		// uniform is set to 3.
		assertEquals(new BindingPlan("uniform sampler2D depth;\n", "depth.bind(3);\nsuper.setUniform(\"depth\", 3);\n", "", "depth"), texture);

		// A GroupSize parameter yields the empty plan, so nothing is declared or bound for it.
		assertEquals(BindingPlan.empty(), plan("Vector3ic", "groups", Map.of("GroupSize", Map.of()), ShaderTarget.OPENGL_COMPUTE, context));
		assertEquals("", plan("Mesh", "mesh", Map.of(), ShaderTarget.OPENGL_RENDER, context).javaBinding());
		// A Mesh is accepted for rendering with no Java binding but refused for compute. A String
		// uniform is refused as well, and both refusals are IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> plan("Mesh", "mesh", Map.of(), ShaderTarget.OPENGL_COMPUTE, context));
		assertThrows(IllegalArgumentException.class, () -> plan("String", "name", Map.of("Uniform", Map.of()), ShaderTarget.OPENGL_COMPUTE, context));
	}
}
