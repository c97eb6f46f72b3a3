/*
 * Checks the output end to end. The generated Java is compiled with the system compiler against
 * the API, engine and JOML jars, the shaders are packed into a jar, and the compiled classes are
 * loaded and called by reflection. GL_W records each GL call as a string, so the test checks the
 * recorded dispatch, buffer bindings, fence waits and deletes and the draw call, with no GPU. The
 * glDeleteSync counts add up across invocations, so the order of the calls matters.
 */
package lu.prinotro.glij.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.ToolProvider;

import org.joml.Matrix4f;
import org.joml.Vector3i;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lu.prinotro.glij.api.Semaphore;
import lu.prinotro.standalone.gameengine.generated.gl_wrapper.GL_W;
import lu.prinotro.standalone.gameengine.graph.buffer.FloatAttribArray;
import lu.prinotro.standalone.gameengine.graph.mesh.Mesh;
import lu.prinotro.standalone.gameengine.graph.shader.AbstractShader;
import lu.prinotro.standalone.gameengine.graph.shader.ComputeShader;
import lu.prinotro.standalone.gameengine.graph.shader.RenderShader;
import lu.prinotro.standalone.gameengine.graph.shader.ShaderManager;
import lu.prinotro.standalone.gameengine.graph.texture.Texture;

class GeneratedCodeRunsTest {

	@TempDir
	Path root;

	/**
	 * Finds the jar or class folder holding the given class through its code source, for use on
	 * the classpath.
	 */
	private static String jarOf(Class<?> type) throws Exception {
		return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
	}

	@SuppressWarnings("unchecked")
	@Test
	void generatedJavaCompilesAgainstTheEngineAndDispatchesAndDraws() throws Exception {
		// A @Location written with escaped backslashes names a folder that a jar holds.
		CompilationResult result = GLiJProjects.compileProject(root, "demo/Particles.glij",
				GLiJProjects.PARTICLES.replace("@LocalSize(x = 64)", "@LocalSize(x = 64) @Location(\"fx\\\\blur\")").replace("@GlRender", """
						@GlCompute @Blocking(false) @CacheManager("CACHE")
						    public static void clear(FloatAttribArray output) {
						        void main() { output[gl_GlobalInvocationID.x] = 0.0; }
						    }
						    @GlRender"""));
		Path classes = Files.createDirectories(root.resolve("classes"));
		// -proc:none turns off annotation processing, so only the generated files are compiled.
		List<String> arguments = new ArrayList<>(List.of("-d", classes.toString(), "-proc:none", "-classpath",
				String.join(File.pathSeparator, jarOf(Semaphore.class), jarOf(GL_W.class), jarOf(Vector3i.class))));
		result.javaFiles().forEach(file -> arguments.add(file.toString()));
		// The compiler returns 0 only when every file compiles.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, arguments.toArray(String[]::new)));

		Path resources = root.resolve("src/gen/resources"), shaders = root.resolve("shaders.jar");
		// The jar tool packs the whole resources tree, so shaders are read from inside a jar, as
		// the @Location case needs.
		assertEquals(0, java.util.spi.ToolProvider.findFirst("jar").orElseThrow().run(System.out, System.err, "cf", shaders.toString(), "-C", resources.toString(), "."));
		// The context class loader is swapped so that classpath lookups see the compiled classes
		// and the shader jar; finally puts the previous one back.
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes.toUri().toURL(), shaders.toUri().toURL() },
				getClass().getClassLoader())) {
			Thread.currentThread().setContextClassLoader(loader);
			// Reset before the first call so that the recorded calls and counts below come from
			// this test only.
			GL_W.reset();
			Class<?> particles = loader.loadClass("demo.Particles");
			Method step = particles.getMethod("step", FloatAttribArray.class, FloatAttribArray.class, float.class, ShaderManager.class,
					org.joml.Vector3ic.class, boolean.class);
			FloatAttribArray input = new FloatAttribArray(), output = new FloatAttribArray();
			ShaderManager cache = new ShaderManager();

			// The non-blocking call returns a Semaphore, and the groups (3, 2, 1) are expected
			// unchanged in glDispatchCompute.
			Semaphore semaphore = (Semaphore) step.invoke(null, input, output, 2f, cache, new Vector3i(3, 2, 1), false);
			Class<AbstractShader> kernelClass = (Class<AbstractShader>) loader.loadClass("demo.Particles_step_ComputeShader");
			// The lookup is keyed by the wrapper class and finds the kernel that step stored in
			// this cache.
			ComputeShader kernel = (ComputeShader) cache.getAbstractShader(kernelClass, () -> null);
			String comp = Files.readString(resources.resolve("shaders/fx/blur/Particles_step_ComputeShader.comp"));
			assertEquals(comp, kernel.getPart().getSource());
			// The local size reaches the shader part as the definition LOCAL_SIZE_X.
			assertEquals("64", kernel.getPart().getDefinitions().get("LOCAL_SIZE_X"));
			// The value 2f passed to step is the one stored for the gain uniform.
			assertEquals(2f, kernel.getUniform("gain"));
			// Each buffer is bound at the index its GLSL block declares.
			Matcher block = Pattern.compile("binding = (\\d+)\\) (?:readonly )?buffer (\\w+)Buffer").matcher(comp);
			List<String> calls = GL_W.calls();
			while (block.find()) {
				// A block named Input maps to the input array; any other block name maps to
				// output.
				FloatAttribArray buffer = block.group(2).equals("Input") ? input : output;
				assertTrue(calls.contains("glBindBufferBase(" + GL_W.GL_SHADER_STORAGE_BUFFER + ", " + block.group(1) + ", " + buffer.getGlId() + ")"), calls.toString());
			}
			assertTrue(calls.contains("glDispatchCompute(3, 2, 1)"), calls.toString());
			// With the recording GL the fence is already reported done after a non-blocking
			// dispatch.
			assertTrue(semaphore.isDone());
			semaphore.await();
			// A second close must not delete the sync object again, and after close isDone throws.
			semaphore.close();
			semaphore.close();
			assertEquals(1, GL_W.calls().stream().filter(call -> call.startsWith("glDeleteSync(")).count());
			assertThrows(IllegalStateException.class, semaphore::isDone);

			// A blocking dispatch waits, frees its fence and returns nothing; the cached shader is reused.
			assertNull(step.invoke(null, input, output, 3f, cache, new Vector3i(1, 1, 1), true));
			// Both the await and the blocking dispatch wait up to 1e12 ns.
			assertEquals(2, GL_W.calls().stream().filter(call -> call.matches("glClientWaitSync\\(\\d+, " + GL_W.GL_SYNC_FLUSH_COMMANDS_BIT + ", 1000000000000\\)")).count());
			// The second dispatch reuses the same cached kernel instance.
			assertSame(kernel, cache.getAbstractShader(kernelClass, () -> null));
			// The blocking dispatch deleted its own fence, which brings the count to 2.
			assertEquals(2, GL_W.calls().stream().filter(call -> call.startsWith("glDeleteSync(")).count());
			// A void method's non-blocking dispatch frees its fence too.
			particles.getMethod("clear", FloatAttribArray.class).invoke(null, output);
			assertEquals(3, GL_W.calls().stream().filter(call -> call.startsWith("glDeleteSync(")).count());

			Texture albedo = new Texture();
			// The 6 given here comes back as the element count of the final draw call.
			Mesh mesh = new Mesh(4, 6);
			particles.getMethod("draw", Matrix4f.class, Texture.class, Mesh.class).invoke(null, new Matrix4f(), albedo, mesh);
			// draw gets its cache from the static CACHE field of Particles, not from a parameter.
			ShaderManager shared = (ShaderManager) particles.getField("CACHE").get(null);
			RenderShader render = (RenderShader) shared.getAbstractShader(
					(Class<AbstractShader>) loader.loadClass("demo.Particles_draw_RenderShader"), () -> null);
			assertEquals(Files.readString(resources.resolve("shaders/Particles_draw_RenderShader.vert")), render.getVertex().getSource());
			assertEquals(Files.readString(resources.resolve("shaders/Particles_draw_RenderShader.frag")), render.getFragment().getSource());
			// The texture is bound to unit 0, and the sampler uniform is set to that same unit.
			assertEquals(0, albedo.getBoundSlot());
			assertEquals(0, render.getUniform("albedo"));
			// The draw must be the last recorded call, after all binding and uniform calls.
			assertEquals(GL_W.calls().getLast(), "glDrawElements(" + GL_W.GL_TRIANGLES + ", 6, " + GL_W.GL_UNSIGNED_INT + ", 0)");
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
		}
	}
}
