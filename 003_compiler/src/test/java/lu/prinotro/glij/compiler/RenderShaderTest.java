/*
 * Compiles @GlRender methods and checks the vertex and fragment shader files and the RenderShader
 * wrapper. Stage parameters become in and out declarations, while method parameters become
 * uniforms, sampler bindings, vertex arrays or storage buffers. The second test expects each
 * malformed render method to be refused with a given message fragment. The third shows that an
 * attribute array without @Layout is only bound, while one with @Layout becomes a shader storage
 * block.
 */
package lu.prinotro.glij.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RenderShaderTest {

	@TempDir
	Path root;

	@Test
	void renderMethodBecomesStagesAndWrapper() throws Exception {
		CompilationResult result = GLiJProjects.compileProject(root, "demo/Particles.glij", GLiJProjects.PARTICLES);
		Path shaders = root.resolve("src/gen/resources/shaders");
		assertTrue(result.shaderFiles().contains(shaders.resolve("Particles_draw_RenderShader.vert")));
		String vertex = Files.readString(shaders.resolve("Particles_draw_RenderShader.vert"));
		// The vertex file declares stage inputs, then outputs, then uniforms from the method.
		// albedo appears here as a sampler even though only the fragment stage uses it.
		assertTrue(vertex.contains("layout(location = 0) in vec3 position;\nout vec2 uv;\nuniform mat4 projection;\nuniform sampler2D albedo;\n"));
		assertTrue(vertex.contains("gl_Position = projection * vec4(position, 1.0);"));
		String fragment = Files.readString(shaders.resolve("Particles_draw_RenderShader.frag"));
		assertTrue(fragment.contains("in vec2 uv;\nout vec4 color;\n"));
		assertTrue(fragment.contains("color = texture(albedo, uv);"));
		String wrapper = Files.readString(root.resolve("src/gen/java/demo/Particles_draw_RenderShader.java"));
		// The texture is bound to unit 0, and its sampler uniform is set to that same unit.
		assertTrue(wrapper.contains("albedo.bind(0);"));
		assertTrue(wrapper.contains("super.setUniform(\"albedo\", 0);"));
		// The Mesh parameter becomes the argument of render.
		assertTrue(wrapper.contains("public void render(Mesh mesh)"));
	}

	@Test
	void invalidRenderMethodsAreRefused() {
		String template = """
				import lu.prinotro.glij.api.*;
				public class Bad {
				    @GlRender @CacheManager("C")
				    public static %s draw(%s) {
				        %s
				    }
				}
				""";
		// A valid pair of stages, reused where only the return type or parameters are at fault.
		String stages = "vertex(out vec2 uv) { void main() {} } fragment(in vec2 uv) { void main() {} }";
		// Each vertex output needs a fragment input with the same name and type; the second case
		// has a type mismatch for uv.
		GLiJProjects.assertRefused(root, template.formatted("void", "", "vertex(out vec3 normal) { void main() {} } fragment() { void main() {} }"),
				"Unmatched vertex output: normal");
		GLiJProjects.assertRefused(root, template.formatted("void", "", "vertex(out vec2 uv) { void main() {} } fragment(in vec3 uv) { void main() {} }"),
				"Unmatched vertex output: uv");
		// The vertex stage must come before the fragment stage.
		GLiJProjects.assertRefused(root, template.formatted("void", "", "fragment() { void main() {} } vertex() { void main() {} }"), "in this order");
		// A stage parameter without in or out is refused.
		GLiJProjects.assertRefused(root, template.formatted("void", "", "vertex(vec2 uv) { void main() {} } fragment() { void main() {} }"), "Invalid stage parameter");
		// @Blocking is allowed on compute methods only.
		GLiJProjects.assertRefused(root, template.formatted("void", "@Blocking boolean b", stages), "compute-only");
		GLiJProjects.assertRefused(root, template.formatted("Semaphore", "", stages), "Render method must return void");
		// A stage body without main is refused, and the stage is named in the message.
		GLiJProjects.assertRefused(root, template.formatted("void", "", "vertex() { } fragment() { void main() {} }"), "vertex shader must contain void main()");
	}

	@Test
	void renderArraysWithoutLayoutOnlyBind() throws Exception {
		// positions has no @Layout and is only bound; colors has @Layout("std140") and becomes a
		// storage buffer at index 0.
		GLiJProjects.compileProject(root, "Plain.glij", """
				import lu.prinotro.glij.api.*;
				public class Plain {
				    @GlRender @CacheManager("C")
				    public static void draw(Vec3fAttribArray positions, @Layout("std140") Vec4fAttribArray colors, Mesh mesh) {
				        vertex() { void main() {} } fragment() { void main() {} }
				    }
				}
				""");
		String wrapper = Files.readString(root.resolve("src/gen/java/Plain_draw_RenderShader.java"));
		assertTrue(wrapper.contains("positions.bind();"));
		assertTrue(wrapper.contains("GL_W.GL_SHADER_STORAGE_BUFFER, 0, colors.getGlId());"));
		// Splitting with limit -1 gives exactly two parts when the block appears once in the
		// fragment shader.
		assertEquals(2, Files.readString(root.resolve("src/gen/resources/shaders/Plain_draw_RenderShader.frag"))
				.split("layout\\(std140, binding = 0\\) buffer ColorsBuffer \\{ vec4 colors\\[\\]; \\};", -1).length);
	}
}
