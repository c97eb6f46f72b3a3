/*
 * Compiles GLiJ sources that contain @GlCompute methods and checks the text of three outputs: the
 * .comp shader, the Java form of the class and the generated ComputeShader wrapper. The first test
 * uses the shared Particles sample. The second sets the dispatch shape through annotations only,
 * where Particles uses parameters. The third fills a template with one bad choice per case and
 * checks the error text through assertRefused.
 */
package lu.prinotro.glij.compiler;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ComputeKernelTest {

	@TempDir
	Path root;

	@Test
	void computeMethodBecomesDelegationWrapperAndShader() throws Exception {
		GLiJProjects.compileProject(root, "demo/Particles.glij", GLiJProjects.PARTICLES);
		String comp = Files.readString(root.resolve("src/gen/resources/shaders/Particles_step_ComputeShader.comp"));
		assertTrue(comp.startsWith("#version 460 core\n"));
		// @LocalSize gives x = 64; y and z default to 1.
		assertTrue(comp.contains("layout(local_size_x = 64, local_size_y = 1, local_size_z = 1) in;"));
		// READ_ONLY access adds the readonly qualifier. The buffers get storage indexes 0 and 1 in
		// parameter order. Both names are GLSL reserved words, so they carry the poly_ prefix.
		assertTrue(comp.contains("layout(std430, binding = 0) readonly buffer InputBuffer { float poly_input[]; };"));
		assertTrue(comp.contains("layout(std430, binding = 1) buffer OutputBuffer { float poly_output[]; };"));
		// The defaultValue of @Uniform becomes the initializer of the GLSL uniform.
		assertTrue(comp.contains("uniform float gain = 1.0;"));
		// References in the body are renamed along with the buffers, while gain and the included
		// scale keep their names.
		assertTrue(comp.contains("poly_output[i] = scale(poly_input[i], gain);"));
		String java = Files.readString(root.resolve("src/gen/java/demo/Particles.java"));
		// In the Java form the method body delegates to the wrapper, passing the @Blocking and
		// @GroupSize parameters, and no GLSL from the body remains.
		assertTrue(java.contains("return __polyShader.dispatch(blocking, groups);"));
		assertFalse(java.contains("gl_GlobalInvocationID"));
		// Line numbers of the .glij file are kept in its Java form.
		assertTrue(java.lines().count() == GLiJProjects.PARTICLES.lines().count());
		String wrapper = Files.readString(root.resolve("src/gen/java/demo/Particles_step_ComputeShader.java"));
		assertTrue(wrapper.contains("public Semaphore dispatch(boolean blocking, Vector3ic groups)"));
		// bindResources takes only the parameters that are bound to the shader; cache, groups and
		// blocking are left out.
		assertTrue(wrapper.contains("public void bindResources(FloatAttribArray input, FloatAttribArray output, float gain)"));
	}

	@Test
	void annotationDefaultsAndLocationShapeTheDispatch() throws Exception {
		// Version, profile, group size, blocking and location all come from annotations, so run
		// has only its uniform parameter.
		GLiJProjects.compileProject(root, "demo/Blur.glij", """
				package demo;
				import lu.prinotro.glij.api.*;
				import java.util.Map;
				public class Blur {
				    @GlCompute(version = 430, profile = "compatibility") @GroupSize(x = 4, y = 2) @Blocking(false)
				    @Location("/fx/blur/") @CacheManager("CACHE")
				    public static Semaphore run(@Uniform @GpuType("vec4") Map<String, Map<String, Integer>> tints) {
				        void main() {}
				    }
				}
				""");
		// The leading and trailing slashes of "/fx/blur/" are dropped, and the folder is placed
		// under shaders.
		Path shader = root.resolve("src/gen/resources/shaders/fx/blur/Blur_run_ComputeShader.comp");
		assertTrue(Files.readString(shader).startsWith("#version 430 compatibility\n"));
		String wrapper = Files.readString(root.resolve("src/gen/java/demo/Blur_run_ComputeShader.java"));
		// With no @GroupSize or @Blocking parameter, dispatch takes no arguments and uses locals
		// set from the annotations; the missing z of GroupSize becomes 1.
		assertTrue(wrapper.contains("public Semaphore dispatch()"));
		// @GpuType("vec4") lets a type with no binding rule of its own serve as a uniform, and the
		// Java type is copied as written, nested generics included.
		assertTrue(wrapper.contains("public void bindResources(Map<String, Map<String, Integer>> tints)"));
		assertTrue(wrapper.contains("boolean blocking = false;"));
		assertTrue(wrapper.contains("Vector3ic groups = new Vector3i(4, 2, 1);"));
		// The wrapper loads its shader from the classpath at the same relative path under which it
		// was written.
		assertTrue(wrapper.contains("\"classpath:/shaders/fx/blur/Blur_run_ComputeShader.comp\""));
	}

	@Test
	void invalidComputeMethodsAreRefused() {
		// The three slots hold run's annotations, its return type and its parameter list; main can
		// be removed with replace before formatting.
		String template = """
				import lu.prinotro.glij.api.*;
				public class Bad {
				    %s
				    public static %s run(%s) {
				        void main() {}
				    }
				}
				""";
		// Each case changes one thing in an otherwise valid compute method and expects this
		// fragment in the message.
		GLiJProjects.assertRefused(root, template.formatted("@GlCompute @CacheManager(\"C\")", "int", ""), "must return void");
		GLiJProjects.assertRefused(root, template.formatted("@GlCompute", "void", ""), "@CacheManager is required");
		GLiJProjects.assertRefused(root, template.formatted("@GlCompute @ShaderFunction", "void", ""), "cannot also be an entry point");
		GLiJProjects.assertRefused(root, template.formatted("@GlCompute @Location(\"../up\") @CacheManager(\"C\")", "void", ""), "Invalid shader location");
		// String has no binding rule.
		GLiJProjects.assertRefused(root, template.formatted("@GlCompute @CacheManager(\"C\")", "void", "String name"), "No binding rule");
		GLiJProjects.assertRefused(root, template.formatted("@GlCompute @LocalSize(x = 0) @CacheManager(\"C\")", "void", ""), "Local sizes must be positive");
		// @LocalSize is refused when it is placed on a parameter.
		GLiJProjects.assertRefused(root, template.formatted("@GlCompute @CacheManager(\"C\")", "void", "@LocalSize int x"), "@LocalSize");
		GLiJProjects.assertRefused(root, template.formatted("@GlCompute @CacheManager(\"C\")", "void", "@Binding(1) FloatAttribArray a, @Binding(1) FloatAttribArray b"),
				"Duplicate or invalid binding 1");
		// Removing main leaves a body without the required entry function.
		GLiJProjects.assertRefused(root, template.replace("void main() {}", "").formatted("@GlCompute @CacheManager(\"C\")", "void", ""), "void main()");
	}
}
