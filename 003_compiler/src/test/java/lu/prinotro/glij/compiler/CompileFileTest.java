/*
 * Tests compileFile, which compiles a single GLiJ file but uses every file under the source root
 * to resolve the shader functions it includes. Java goes to one directory and shader text to a
 * resources directory. The tests also check that an unchanged output keeps its timestamp, that the
 * file path is normalized, and that files missing or outside the root are refused. A second test
 * checks that a Java syntax error is reported with the file name and line.
 */
package lu.prinotro.glij.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompileFileTest {

	@TempDir
	Path root;

	@Test
	void oneFileCompilesWithTheWholeRootAsFunctionIndex() throws Exception {
		Path sources = root.resolve("src"), java = root.resolve("gen"), resources = root.resolve("res");
		GLiJProjects.write(sources, "b/Lib.glij", """
				package b;
				public class Lib {
				    @lu.prinotro.glij.api.ShaderFunction
				    public static int twice(int x) { return 2 * x; }
				}
				""");
		Path kernel = GLiJProjects.write(sources, "a/Kernel.glij", """
				package a;
				import lu.prinotro.glij.api.*;
				public class Kernel {
				    @GlCompute @CacheManager("C") @Include(type = Lib.class, methodName = "twice")
				    public static void run() { void main() {} }
				}
				""");
		// Kernel includes Lib.twice, so Lib is read from the root and its body is copied into the
		// shader. Only Kernel's outputs are written, two Java files, and Lib gets no Java form of
		// its own.
		CompilationResult result = GLiJProjects.compiler().compileFile(kernel, sources, java, resources);
		assertEquals(2, result.javaFiles().size());
		assertTrue(Files.readString(resources.resolve("shaders/Kernel_run_ComputeShader.comp")).contains("int twice(int x) {\nreturn 2 * x;\n}"));
		assertFalse(Files.exists(java.resolve("b/Lib.java")));

		// An unchanged output keeps its timestamp.
		Path comp = resources.resolve("shaders/Kernel_run_ComputeShader.comp");
		// Setting the time to the epoch lets the next compile show that the file was not
		// rewritten.
		Files.setLastModifiedTime(comp, FileTime.fromMillis(0));
		GLiJProjects.compiler().compileFile(kernel, sources, java, resources);
		assertEquals(0, Files.getLastModifiedTime(comp).toMillis());

		// The file is found however its path is written; a file outside the root is not.
		GLiJProjects.compiler().compileFile(Path.of("").toAbsolutePath().relativize(kernel), sources, java, resources);
		GLiJProjects.compiler().compileFile(sources.resolve("a/../a/Kernel.glij"), sources, java, resources);
		GLiJProjects.write(root, "Outside.glij", "public class Outside {}");
		// "a/Other.glij" does not exist, while "../Outside.glij" exists but lies outside the root;
		// both are refused with the same message.
		for (String other : new String[] { "a/Other.glij", "../Outside.glij" })
			assertTrue(assertThrows(IOException.class, () -> GLiJProjects.compiler().compileFile(sources.resolve(other), sources, java, resources))
					.getMessage().startsWith("Not a configured GLiJ file under source root"));
		// Compiling a root that does not exist gives an empty result instead of an error.
		assertTrue(GLiJProjects.compiler().compile(root.resolve("missing"), java, resources).javaFiles().isEmpty());
	}

	@Test
	void invalidJavaIsRefusedWithItsLine() throws Exception {
		Path sources = root.resolve("src");
		Path file = GLiJProjects.write(sources, "Broken.glij", "public class Broken {\n  int x = ;\n}\n");
		IllegalArgumentException failure = assertThrows(IllegalArgumentException.class,
				() -> GLiJProjects.compiler().compileFile(file, sources, root.resolve("gen"), root.resolve("res")));
		assertTrue(failure.getMessage().startsWith("Broken.java:2: "), failure.getMessage());
	}
}
