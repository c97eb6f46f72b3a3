/*
 * Shared helpers for the compiler tests. They provide a sample GLiJ source, a compiler whose
 * binding rules are discovered on the test class path, and file writing. compileProject compiles a
 * whole project through its Maven layout, and assertRefused expects a compile to fail. PARTICLES
 * holds a shader function, a compute kernel that includes it, and a render method with vertex and
 * fragment stages. Several tests, including the end-to-end run, reuse it.
 */
package lu.prinotro.glij.compiler;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lu.prinotro.glij.binding.BindingRegistry;

/** Writes GLiJ sources for the tests and compiles them the way the builder does. */
final class GLiJProjects {

	/**
	 * step receives its cache, group count and blocking flag as parameters, while draw names the
	 * static CACHE field, so both ways of supplying these are covered.
	 */
	static final String PARTICLES = """
			package demo;

			import lu.prinotro.glij.api.*;
			import lu.prinotro.standalone.gameengine.graph.buffer.FloatAttribArray;
			import lu.prinotro.standalone.gameengine.graph.mesh.Mesh;
			import lu.prinotro.standalone.gameengine.graph.shader.ShaderManager;
			import lu.prinotro.standalone.gameengine.graph.texture.Texture;
			import org.joml.Matrix4f;
			import org.joml.Vector3ic;

			public class Particles {
			    public static final ShaderManager CACHE = new ShaderManager();

			    @ShaderFunction
			    public static float scale(float value, float gain) {
			        return value * gain;
			    }

			    @GlCompute
			    @LocalSize(x = 64)
			    @Include(type = Particles.class, methodName = "scale")
			    public static Semaphore step(@Access(AccessMode.READ_ONLY) FloatAttribArray input, FloatAttribArray output,
			            @Uniform(defaultValue = "1.0") float gain, @CacheManager ShaderManager cache,
			            @GroupSize Vector3ic groups, @Blocking boolean blocking) {
			        void main() {
			            uint i = gl_GlobalInvocationID.x;
			            output[i] = scale(input[i], gain);
			        }
			    }

			    @GlRender
			    @CacheManager("CACHE")
			    public static void draw(@Uniform Matrix4f projection, Texture albedo, Mesh mesh) {
			        vertex(@AttributeLocation(0) in vec3 position, out vec2 uv) {
			            void main() {
			                uv = position.xy;
			                gl_Position = projection * vec4(position, 1.0);
			            }
			        }
			        fragment(in vec2 uv, out vec4 color) {
			            void main() {
			                color = texture(albedo, uv);
			            }
			        }
			    }
			}
			""";

	private GLiJProjects() {
	}

	static GLiJCompiler compiler() {
		// Each call builds a new registry, so no rules or state carry over from one compilation to
		// the next.
		return new GLiJCompiler(new BindingRegistry().discover(GLiJProjects.class.getClassLoader()));
	}

	static Path write(Path root, String relative, String text) throws IOException {
		Path file = root.resolve(relative);
		// Parent folders are created so that package paths can be written into an empty temporary
		// directory.
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	/** Compiling this source as Bad.glij fails with a message that contains this text. */
	static void assertRefused(Path root, String source, String message) {
		// Only IllegalArgumentException counts as a refusal; any other exception fails the
		// assertion.
		Exception failure = assertThrows(IllegalArgumentException.class, () -> compileProject(root, "Bad.glij", source));
		// The real message is passed as the failure text, so a mismatch shows what was reported.
		assertTrue(failure.getMessage().contains(message), failure.getMessage());
	}

	/** Writes one GLiJ file under src/main/java of root and compiles the project by its layout. */
	static CompilationResult compileProject(Path root, String relative, String text) throws IOException {
		write(root, "src/main/java/" + relative, text);
		// With no pom.xml the default layout applies, which reads src/main/java, the folder
		// written above.
		return compiler().compile(MavenSourceLayout.read(root));
	}
}
