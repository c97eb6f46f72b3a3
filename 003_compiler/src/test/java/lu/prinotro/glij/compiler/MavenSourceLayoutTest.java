/*
 * Tests MavenSourceLayout.read, which takes the glij-maven-plugin configuration from a project's
 * pom.xml and returns a SourceLayout. The layout holds source directories, each with an output
 * folder and file extensions, plus one resources output that every directory shares. The tests
 * cover Maven property expansion and the choice between plugins and pluginManagement. They also
 * cover defaults, errors that name the pom, extension normalization and the rules by which a
 * SourceDirectory accepts files and places generated Java.
 */
package lu.prinotro.glij.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MavenSourceLayoutTest {

	@TempDir
	Path root;

	/**
	 * A minimal valid compute kernel; the tests rename the class to write several distinct files.
	 */
	private static final String KERNEL = """
			package p;
			import lu.prinotro.glij.api.*;
			public class K {
			    @GlCompute @CacheManager("C")
			    public static void run() { void main() {} }
			}
			""";

	/**
	 * Every pom defines two properties, gen under ${basedir} and ext, so configuration values can
	 * test property expansion.
	 */
	private void pom(String build) throws IOException {
		Files.writeString(root.resolve("pom.xml"), """
				<project>
				  <properties><gen>${basedir}/target/gen</gen><ext>shader</ext></properties>
				  <build>%s</build>
				</project>
				""".formatted(build));
	}

	@Test
	void pomConfigurationDirectsEveryDirectoryIntoOneResourceTree() throws Exception {
		pom("""
				<pluginManagement><plugins><plugin><artifactId>glij-maven-plugin</artifactId>
				  <executions><execution><configuration>
				    <fileExtensions>.${ext}; glij</fileExtensions>
				    <generatedResourcesDirectory>${gen}/res</generatedResourcesDirectory>
				    <directories>
				      <directory><source>src/gpu</source><output>${gen}/gpu</output></directory>
				      <directory><source>src/other</source><output>${gen}/other</output><fileExtensions>kern</fileExtensions></directory>
				    </directories>
				  </configuration></execution></executions>
				</plugin></plugins></pluginManagement>
				""");
		SourceLayout layout = MavenSourceLayout.read(root);
		assertEquals(List.of(root.resolve("src/gpu"), root.resolve("src/other")),
				layout.directories().stream().map(SourceDirectory::source).toList());
		// ".${ext}; glij" expands to ".shader", loses its dot, and is split on the semicolon with
		// spaces trimmed.
		assertEquals(Set.of("shader", "glij"), layout.directories().get(0).fileExtensions());
		// A directory's own fileExtensions replaces the top-level list, so Ignored.glij in
		// src/other is not compiled.
		assertEquals(Set.of("kern"), layout.directories().get(1).fileExtensions());
		// ${gen} expands in two steps, through ${basedir}, to the project root.
		assertEquals(root.resolve("target/gen/res"), layout.resourcesOutput());

		GLiJProjects.write(root, "src/gpu/p/K.shader", KERNEL);
		GLiJProjects.write(root, "src/other/p/L.kern", KERNEL.replace("class K", "class L"));
		GLiJProjects.write(root, "src/other/p/Ignored.glij", KERNEL.replace("class K", "class Ignored"));
		CompilationResult result = GLiJProjects.compiler().compile(layout);
		// Files come out per directory in the configured order, each wrapper before its class;
		// Ignored is absent.
		assertEquals(List.of(root.resolve("target/gen/gpu/p/K_run_ComputeShader.java"), root.resolve("target/gen/gpu/p/K.java"),
				root.resolve("target/gen/other/p/L_run_ComputeShader.java"), root.resolve("target/gen/other/p/L.java")), result.javaFiles());
		// L's shader goes to the shared resources tree even though its Java went to the other
		// output.
		assertTrue(Files.exists(root.resolve("target/gen/res/shaders/L_run_ComputeShader.comp")));
	}

	@Test
	void pluginsWinOverManagementAndDefaultsFillTheRest() throws Exception {
		// Without a pom.xml the defaults apply.
		assertEquals(SourceLayout.defaults(root), MavenSourceLayout.read(root));
		pom("""
				<plugins><plugin><artifactId>glij-maven-plugin</artifactId><configuration>
				  <sourceDirectory>${project.build.sourceDirectory}/../glij</sourceDirectory>
				</configuration></plugin></plugins>
				<pluginManagement><plugins><plugin><artifactId>glij-maven-plugin</artifactId><configuration>
				  <sourceDirectory>ignored</sourceDirectory>
				</configuration></plugin></plugins></pluginManagement>
				""");
		SourceLayout layout = MavenSourceLayout.read(root);
		// ${project.build.sourceDirectory} expands to src/main/java, so "../glij" gives
		// src/main/glij. The plugins entry wins over the pluginManagement value "ignored".
		assertEquals(root.resolve("src/main/glij"), layout.directories().getFirst().source());
		// Outputs that are not configured keep their default folders.
		assertEquals(root.resolve("src/gen/java"), layout.directories().getFirst().output());
		assertEquals(root.resolve("src/gen/resources"), layout.resourcesOutput());
		// Configuration under another plugin's artifactId is ignored.
		pom("<plugins><plugin><artifactId>other-plugin</artifactId><configuration/></plugin></plugins>");
		assertEquals(SourceLayout.defaults(root), MavenSourceLayout.read(root));
	}

	@Test
	void badConfigurationsAreRefusedWithThePomNamed() throws Exception {
		// These cases are refused in turn: an undefined property, the java extension, an output
		// inside the default source folder, one source nested in another, and two sources sharing
		// an output.
		for (String configuration : List.of("<sourceDirectory>${missing}</sourceDirectory>", "<fileExtensions>java</fileExtensions>",
				"<generatedJavaDirectory>src/main/java/gen</generatedJavaDirectory>",
				"<directories><directory><source>a</source><output>x</output></directory><directory><source>a/b</source><output>y</output></directory></directories>",
				"<directories><directory><source>a</source><output>x</output></directory><directory><source>b</source><output>x</output></directory></directories>")) {
			pom("<plugins><plugin><artifactId>glij-maven-plugin</artifactId><configuration>" + configuration + "</configuration></plugin></plugins>");
			IOException failure = assertThrows(IOException.class, () -> MavenSourceLayout.read(root), configuration);
			assertTrue(failure.getMessage().startsWith("Cannot read GLiJ configuration from " + root.resolve("pom.xml")), failure.getMessage());
		}
		// Properties a and b refer to each other, so expanding ${a} never ends and is reported as
		// a cycle.
		Files.writeString(root.resolve("pom.xml"), "<project><properties><a>${b}</a><b>${a}</b></properties><build><plugins><plugin>"
				+ "<artifactId>glij-maven-plugin</artifactId><configuration><sourceDirectory>${a}</sourceDirectory></configuration></plugin></plugins></build></project>");
		assertTrue(assertThrows(IOException.class, () -> MavenSourceLayout.read(root)).getMessage().contains("Cyclic Maven property"));
	}

	@Test
	void extensionsAreNormalizedAndJavaRefused() {
		// Each extension is lowercased and loses its leading dot. Commas and semicolons separate
		// entries, the order is kept, and the second "comp" is dropped.
		assertEquals(List.of("glsl", "comp", "frag"), List.copyOf(GLiJCompiler.normalizeExtensions(".GLSL, comp;frag", "comp")));
		// A null array gives the default extension, glij.
		assertEquals(Set.of("glij"), GLiJCompiler.normalizeExtensions((String[]) null));
		// A double dot is refused, and so is java in any letter case.
		assertThrows(IllegalArgumentException.class, () -> GLiJCompiler.normalizeExtensions("..glij"));
		assertThrows(IllegalArgumentException.class, () -> GLiJCompiler.normalizeExtensions("JAVA"));
	}

	@Test
	void directoriesAcceptOnlyTheirFilesAndMapThemByPackage() {
		SourceDirectory directory = SourceLayout.defaults(root).directories().getFirst();
		// The extension check ignores case, so .GLIJ is accepted.
		Path file = root.resolve("src/main/java/x/Shader.GLIJ");
		assertTrue(directory.accepts(file));
		// The source folder must be a whole path prefix, so src/main/javaX is outside
		// src/main/java.
		assertTrue(!directory.accepts(root.resolve("src/main/javaX/Shader.glij")));
		assertTrue(!directory.accepts(root.resolve("src/main/java/Shader.java")));
		// The output path follows the package declared in the text, a.b, not the folder x; the
		// comment line before the package is skipped.
		assertEquals(root.resolve("src/gen/java/a/b/Shader.java"), directory.generatedJavaFor(file, "// x\npackage a.b;\n"));
		// A directory with no extensions is refused.
		assertThrows(IllegalArgumentException.class, () -> new SourceDirectory(root, root.resolve("gen"), Set.of()));
	}
}
