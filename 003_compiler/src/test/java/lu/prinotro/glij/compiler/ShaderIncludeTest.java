/*
 * Writes .glij sources into a temporary Maven-style project, runs the GLiJ compiler over it and
 * checks how @Include, @StaticInclude and #include pull code into the generated compute shader.
 * compileKernel is the shared path: it writes the MathLib library and a Kernel class with the
 * given annotations and body spliced in, compiles, and returns the .comp text. Each test therefore
 * varies only those two strings and any extra files it writes first. Refused includes come out of
 * compile as exceptions, which are matched by message prefix or fragment.
 */
package lu.prinotro.glij.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShaderIncludeTest {

	/**
	 * JUnit gives each test method its own directory, but one test shares it across calls, so
	 * files written earlier (such as the cyclic a.glsl and b.glsl) are still there for later
	 * compileKernel calls.
	 */
	@TempDir
	Path root;

	private static final String MATH = """
			package lib;
			import lu.prinotro.glij.api.*;
			public class MathLib {
			    @ShaderFunction
			    public static float square(float x) {
			        return x * x;
			    }
			    @ShaderFunction @Include(type = MathLib.class, methodName = "square")
			    public static float quad(float x) {
			        return square(square(x));
			    }
			    @ShaderFunction @GpuType("vec3")
			    public static Object tint(@GpuType("vec3") Object color) {
			        return color * 0.5;
			    }
			    @ShaderFunction
			    public static boolean positive(float x, boolean strict) {
			        return strict ? x > 0.0 : x >= 0.0;
			    }
			}
			""";

	private Path source(String relative, String text) throws IOException {
		return GLiJProjects.write(root, "src/main/java/" + relative, text);
	}

	private String compileKernel(String annotations, String body) throws IOException {
		source("lib/MathLib.glij", MATH);
		source("app/Kernel.glij", """
				package app;
				import lu.prinotro.glij.api.*;
				import lib.MathLib;
				public class Kernel {
				    @GlCompute @CacheManager("C") %s
				    public static void run() {
				        %s
				        void main() {}
				    }
				}
				""".formatted(annotations, body));
		// Include problems with files surface here as IOException and problems with annotations as
		// IllegalArgumentException, and either propagates to the caller.
		GLiJProjects.compiler().compile(MavenSourceLayout.read(root));
		return Files.readString(root.resolve("src/gen/resources/shaders/Kernel_run_ComputeShader.comp"));
	}

	@Test
	void shaderFunctionsArePastedAcrossFilesOnceInDependencyOrder() throws Exception {
		// quad is asked for before square, and square is also named by @StaticInclude through a
		// fully qualified type.
		String comp = compileKernel("@Include(type = MathLib.class, methodName = \"quad\") @StaticInclude(type = lib.MathLib.class, methodName = \"square\")"
				+ " @Include(type = MathLib.class, methodName = \"tint\") @Include(type = MathLib.class, methodName = \"positive\")", "");
		// square comes first because quad depends on it, even though quad was listed first. The
		// vec3 and bool types come from @GpuType and from boolean.
		assertTrue(comp.startsWith("#version 460 core\nfloat square(float x) {\nreturn x * x;\n}\nfloat quad(float x) {\nreturn square(square(x));\n}\n"
				+ "vec3 tint(vec3 color) {\nreturn color * 0.5;\n}\nbool positive(float x, bool strict) {\nreturn strict ? x > 0.0 : x >= 0.0;\n}\n"), comp);
		// Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
		// number of occurrences; 1 means square is pasted once, despite quad's include and the
		// @StaticInclude.
		assertEquals(1, comp.split("float square", -1).length - 1);
		// The Java form of a shader function throws instead of running GLSL.
		String java = Files.readString(root.resolve("src/gen/java/lib/MathLib.java"));
		assertTrue(java.contains("throw new UnsupportedOperationException(\"GPU-only shader function\");"));
		// The GLSL body of square must not appear in the Java stub.
		assertTrue(!java.contains("x * x"));
	}

	@Test
	void filesUnderTheSourceRootArePastedByPathAndDirective() throws Exception {
		// The quoted include inside noise.glsl is resolved from noise.glsl's own directory, so
		// "consts.glsl" means glsl/consts.glsl.
		source("glsl/noise.glsl", "#include \"consts.glsl\"\nfloat noise(float x) { return x * PI; }");
		source("glsl/consts.glsl", "const float PI = 3.14159;");
		// noise arrives through @Include(path), and consts arrives through an angle-bracket
		// directive in the body, which is resolved from the source root.
		String comp = compileKernel("@Include(path = \"glsl/noise.glsl\")", "#include <glsl/consts.glsl>");
		// The nested include is expanded in place, ahead of the text that follows it in
		// noise.glsl.
		assertTrue(comp.contains("const float PI = 3.14159;\nfloat noise(float x) { return x * PI; }\n"), comp);
		// Two copies: one from noise.glsl's nested include and one from the body directive, so
		// file includes are pasted each time they are named.
		assertEquals(2, comp.split("const float PI", -1).length - 1);
	}

	@Test
	void badIncludesAreRefused() throws Exception {
		// a.glsl and b.glsl include each other.
		source("glsl/a.glsl", "#include \"b.glsl\"");
		source("glsl/b.glsl", "#include \"a.glsl\"");
		// The mutual include is reported instead of being expanded without end.
		assertTrue(assertThrows(IOException.class, () -> compileKernel("@Include(path = \"glsl/a.glsl\")", ""))
				.getMessage().startsWith("Cyclic shader include"));
		// Two levels up from the source root leaves it, and the path is refused.
		assertTrue(assertThrows(IOException.class, () -> compileKernel("", "#include \"../../secret.glsl\""))
				.getMessage().startsWith("Include escapes shader source root"));
		// A path under the root with no file behind it.
		assertTrue(assertThrows(IOException.class, () -> compileKernel("", "#include \"glsl/none.glsl\""))
				.getMessage().startsWith("Missing shader include"));
		// MathLib has no cube, so zero matches are reported.
		assertTrue(assertThrows(IllegalArgumentException.class,
				() -> compileKernel("@Include(type = MathLib.class, methodName = \"cube\")", "")).getMessage()
				.contains("Expected one @ShaderFunction lib.MathLib.cube; found 0"));
		// A type name that resolves to no class.
		assertTrue(assertThrows(IllegalArgumentException.class,
				() -> compileKernel("@Include(type = Unknown.class, methodName = \"square\")", "")).getMessage()
				.contains("Unknown or ambiguous @Include class: Unknown"));
		// A path combined with a methodName is rejected as mixing the two forms.
		assertTrue(assertThrows(IllegalArgumentException.class,
				() -> compileKernel("@Include(path = \"glsl/a.glsl\", methodName = \"square\")", "")).getMessage()
				.contains("either path or type/methodName"));
		// a and b name each other through @Include, which is a cycle between shader functions
		// rather than between files.
		source("lib/Loop.glij", """
				package lib;
				import lu.prinotro.glij.api.*;
				public class Loop {
				    @ShaderFunction @Include(type = Loop.class, methodName = "b")
				    public static float a(float x) { return b(x); }
				    @ShaderFunction @Include(type = Loop.class, methodName = "a")
				    public static float b(float x) { return a(x); }
				}
				""");
		// The message names the entry point where the walk began, lib.Loop#a.
		assertTrue(assertThrows(IllegalArgumentException.class,
				() -> compileKernel("@Include(type = lib.Loop.class, methodName = \"a\")", "")).getMessage()
				.contains("Cyclic @Include: lib.Loop#a"));
	}
}
