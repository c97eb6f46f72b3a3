/*
 * Checks build integration inside the workbench. Enabling GLiJ adds the nature and builder, and a
 * build generates code into the directories pom.xml names and adds them as source folders.
 * Generation errors fail the build, and Java problems in generated code appear as markers on the
 * .glij source. Each test imports its own copy of the example under a different name, so the tests
 * share no project.
 */
package lu.prinotro.glij.eclipse.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import lu.prinotro.glij.eclipse.GLiJPlugin;
import lu.prinotro.glij.eclipse.Workbench;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.junit.jupiter.api.Test;

public class BuildWorkbenchTest {

	/**
	 * Builder names in build-spec order.
	 */
	private static List<String> builders(IProject project) throws CoreException {
		return Arrays.stream(project.getDescription().getBuildSpec()).map(ICommand::getBuilderName).toList();
	}

	@Test
	void enableActionAddsNatureWithBuilderFirst() throws Exception {
		IProject project = Workbench.importExample("enable");
		Workbench.enable(project);
		// Enabling a second time must add no duplicate nature or builder.
		Workbench.enable(project);
		assertEquals(List.of(JavaCore.NATURE_ID, GLiJPlugin.NATURE), List.of(project.getDescription().getNatureIds()));
		// The GLiJ builder is placed ahead of the Java builder, so it runs first in each build.
		assertEquals(List.of(GLiJPlugin.BUILDER, JavaCore.BUILDER_ID), builders(project));

		IProjectDescription description = project.getDescription();
		// Removing the GLiJ nature must also remove its builder from the spec, leaving the Java
		// builder alone.
		description.setNatureIds(new String[] { JavaCore.NATURE_ID });
		project.setDescription(description, null);
		assertEquals(List.of(JavaCore.BUILDER_ID), builders(project));
	}

	@Test
	void buildGeneratesWhereThePomSaysAndAddsSourceFolders() throws Exception {
		IProject project = Workbench.importExample("build");
		// The pom is written before enabling and names gen/java and gen/res as the output
		// directories, so the build must read them from here.
		project.getFile("pom.xml").create(("<project><build><plugins><plugin><artifactId>glij-maven-plugin</artifactId><configuration>"
				+ "<generatedJavaDirectory>gen/java</generatedJavaDirectory><generatedResourcesDirectory>gen/res</generatedResourcesDirectory>"
				+ "</configuration></plugin></plugins></build></project>").getBytes(), IResource.FORCE, null);
		Workbench.enable(project);
		Workbench.build(project);
		// Generated names follow Class.java, Class_method_RenderShader.java and
		// Class_method_ComputeShader.comp.
		assertTrue(project.getFile("gen/java/demo/Particles.java").exists());
		assertTrue(project.getFile("gen/java/demo/Particles_draw_RenderShader.java").exists());
		assertTrue(project.getFile("gen/res/shaders/Particles_step_ComputeShader.comp").exists());
		List<String> sources = Arrays.stream(JavaCore.create(project).getRawClasspath())
				.filter(entry -> entry.getEntryKind() == IClasspathEntry.CPE_SOURCE).map(entry -> entry.getPath().toString()).toList();
		// The generated folders are added after the existing source folder, the resources folder
		// included.
		assertEquals(List.of("/build/src/main/java", "/build/gen/java", "/build/gen/res"), sources);
		// Severity below error across the whole project means no compile errors in the example or
		// in its generated code.
		assertTrue(project.findMaxProblemSeverity(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE) < IMarker.SEVERITY_ERROR, "the example compiles");

		IFile glij = project.getFile("src/main/java/demo/Particles.glij");
		// Adding a vertex output that no later stage reads makes generation fail.
		Workbench.write(glij, Workbench.read(glij).replace("out vec2 uv) {", "out vec2 uv, out vec3 normal) {"));
		CoreException failure = assertThrows(CoreException.class, () -> Workbench.build(project));
		// The expected text may sit in the status, in its exception chain or in a child status, so
		// all of them are flattened before searching.
		assertTrue(messages(failure.getStatus()).contains("GLiJ generation failed for build"), messages(failure.getStatus()));
		assertTrue(messages(failure.getStatus()).contains("Unmatched vertex output: normal"), messages(failure.getStatus()));
	}

	/**
	 * Collects the status's own message, then every cause's message down the chain, then each
	 * child status recursively, one per line.
	 */
	private static String messages(IStatus status) {
		StringBuilder text = new StringBuilder(status.getMessage()).append('\n');
		for (Throwable cause = status.getException(); cause != null; cause = cause.getCause())
			text.append(cause.getMessage()).append('\n');
		for (IStatus child : status.getChildren())
			text.append(messages(child));
		return text.toString();
	}

	@Test
	void javaProblemsOfGeneratedCodeAreMirroredOntoTheSource() throws Exception {
		IProject project = Workbench.builtExample("problems");
		IFile glij = project.getFile("src/main/java/demo/Particles.glij");
		// Misspelling the field's type leaves the generated Java unable to compile.
		String fixed = Workbench.read(glij), broken = fixed.replace("ShaderManager SHADERS", "ShaderManagr SHADERS");
		Workbench.write(glij, broken);
		Workbench.build(project);
		// The expected positions are offsets in the .glij text, so the marker must be mapped back
		// from the generated file.
		int start = broken.indexOf("ShaderManagr");
		// The marker is polled, since it may appear after build returns.
		Workbench.waitFor("the mirrored problem", () -> {
			try {
				IMarker[] markers = glij.findMarkers(GLiJPlugin.PROBLEM, false, IResource.DEPTH_ZERO);
				return markers.length == 1 && markers[0].isSubtypeOf(IMarker.PROBLEM) && markers[0].isSubtypeOf(IMarker.TEXT)
						&& markers[0].getAttribute(IMarker.CHAR_START, -1) == start
						&& markers[0].getAttribute(IMarker.CHAR_END, -1) == start + "ShaderManagr".length()
						&& markers[0].getAttribute(IMarker.LINE_NUMBER, -1) == broken.substring(0, start).split("\n", -1).length
						&& markers[0].getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_ERROR
						&& markers[0].getAttribute(IMarker.MESSAGE, "").contains("ShaderManagr");
			} catch (CoreException e) {
				// A CoreException here counts as not yet true, so polling goes on.
				return false;
			}
		});
		// Restoring the text and building again must remove the mirrored marker.
		Workbench.write(glij, fixed);
		Workbench.build(project);
		Workbench.waitFor("the mirrored problem to go", () -> {
			try {
				return glij.findMarkers(GLiJPlugin.PROBLEM, false, IResource.DEPTH_ZERO).length == 0;
			} catch (CoreException e) {
				return false;
			}
		});
	}
}
