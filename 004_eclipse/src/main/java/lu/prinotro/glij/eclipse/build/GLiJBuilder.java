/*
 * Project builder that, on every build kind, reads the cached Maven layout and compiles GLiJ
 * sources with bindings discovered from the plugin's class loader. It then refreshes the project
 * so the workspace sees the written files. Finally it adds each generated output folder, plus the
 * resources output folder, as a Java source entry. IO and argument errors are rethrown as a
 * CoreException naming the project. Returning null declares no other projects whose changes should
 * trigger this builder.
 */
package lu.prinotro.glij.eclipse.build;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lu.prinotro.glij.binding.BindingRegistry;
import lu.prinotro.glij.compiler.GLiJCompiler;
import lu.prinotro.glij.compiler.SourceDirectory;
import lu.prinotro.glij.compiler.SourceLayout;
import lu.prinotro.glij.eclipse.EclipseSourceLayouts;
import lu.prinotro.glij.eclipse.GLiJPlugin;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;

/** Compiles GLiJ sources and registers the generated output folders as Java source roots. */
public final class GLiJBuilder extends IncrementalProjectBuilder {

	@Override
	protected IProject[] build(final int kind, final Map<String, String> args, final IProgressMonitor monitor) throws CoreException {
		final IProject project = getProject();
		try {
			final SourceLayout layout = EclipseSourceLayouts.read(project);
			// A fresh registry and compiler are built on each run, using this class's loader so
			// that bindings visible to the plugin bundle are found.
			final GLiJCompiler compiler = new GLiJCompiler(new BindingRegistry().discover(GLiJBuilder.class.getClassLoader()));
			compiler.compile(layout);
			// The refresh must come before registration: folder.exists() reflects the workspace
			// tree, so output folders that were just created but not refreshed would be skipped.
			project.refreshLocal(IProject.DEPTH_INFINITE, monitor);
			registerGeneratedRoots(project, layout, monitor);
		}catch(IOException | IllegalArgumentException failure) {
			throw new CoreException(new Status(IStatus.ERROR, GLiJPlugin.ID,
					"GLiJ generation failed for " + project.getName(), failure));
		}
		return null;
	}

	@Override
	protected void clean(final IProgressMonitor monitor) throws CoreException {
		// Generated output is left in place on clean.
	}

	private static void registerGeneratedRoots(final IProject project, final SourceLayout layout,
			final IProgressMonitor monitor) throws CoreException {
		// Without the Java nature there is no classpath to extend, although generation has still
		// happened.
		if(!project.hasNature(JavaCore.NATURE_ID)) {
			return;
		}
		final IJavaProject javaProject = JavaCore.create(project);
		final List<IClasspathEntry> entries = new ArrayList<>(Arrays.asList(javaProject.getRawClasspath()));
		boolean updated = false;
		final List<Path> roots = new ArrayList<>();
		for(final SourceDirectory mapping : layout.directories()) {
			roots.add(mapping.output());
		}
		roots.add(layout.resourcesOutput());
		for(final Path location : roots) {
			final IFolder folder = EclipseSourceLayouts.workspaceFolder(project, location);
			// A null folder means the location lies outside the project or equals its root, so it
			// cannot become a source folder of this project.
			if(folder == null) {
				throw new CoreException(new Status(IStatus.ERROR, GLiJPlugin.ID,
						"Generated output must be inside the Eclipse project, or added as a linked source folder: " + location));
			}
			// Outputs that have not been created yet are skipped here and picked up by a later
			// build once they exist.
			if(!folder.exists()) {
				continue;
			}
			// Comparing full workspace paths keeps repeated builds from adding the same source
			// entry twice.
			final boolean exists = entries.stream().anyMatch(e ->
					e.getEntryKind() == IClasspathEntry.CPE_SOURCE && e.getPath().equals(folder.getFullPath()));
			if(!exists) {
				entries.add(JavaCore.newSourceEntry(folder.getFullPath()));
				updated = true;
			}
		}
		// The raw classpath is written only when at least one entry was added.
		if(updated) {
			javaProject.setRawClasspath(entries.toArray(IClasspathEntry[]::new), monitor);
		}
	}

}
