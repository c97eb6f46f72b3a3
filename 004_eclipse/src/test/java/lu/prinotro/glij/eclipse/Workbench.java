/*
 * Static helpers that workbench tests use to set up the example project, enable GLiJ through the
 * same popup action a user would run, build it, edit its files and run code on the SWT UI thread.
 * The usual order is prepare once, then builtExample (importExample, enable, build), then ui or
 * waitFor for anything that touches editors. ui hands work to the display thread and rethrows its
 * exceptions in the caller. waitFor polls through ui, so its conditions read widget state on that
 * thread.
 */
package lu.prinotro.glij.eclipse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/** Workspace and UI-thread helpers of the workbench tests. */
public final class Workbench {

	private Workbench() {
	}

	/** Builds run when a test asks for them, not on every change. */
	static void prepare() throws Exception {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceDescription description = workspace.getDescription();
		// With auto-building off, edits made through write start no builds, so tests must call
		// build themselves before checking output.
		description.setAutoBuilding(false);
		workspace.setDescription(description);
	}

	/** Copies the README's example project (glij.example) into the workspace as a project of this name. */
	public static IProject importExample(String name) throws Exception {
		// The glij.example system property must name the example directory; if it is unset,
		// Path.of fails before anything is copied.
		Path example = Path.of(System.getProperty("glij.example"));
		// The copy goes straight under the workspace root, which is the default location of a
		// project with this name.
		Path target = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().toPath().resolve(name);
		try (Stream<Path> files = Files.walk(example)) {
			// bin and src/gen are skipped so the project starts with no classes or generated
			// sources from earlier runs. Files.walk lists each directory before its contents, so
			// createDirectories runs before files are copied into it.
			for (Path file : files.filter(f -> !example.relativize(f).startsWith("bin") && !example.relativize(f).startsWith("src/gen")).toList()) {
				// Going through the relative path's string lets the source and target use
				// different file systems.
				Path copy = target.resolve(example.relativize(file).toString());
				if (Files.isDirectory(file))
					Files.createDirectories(copy);
				else
					Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// The example's own .project file supplies the natures and builders.
		IProjectDescription description = ResourcesPlugin.getWorkspace().loadProjectDescription(
				new org.eclipse.core.runtime.Path(target.resolve(".project").toString()));
		description.setName(name);
		// A null location puts the project in the default place, the directory just filled, under
		// the new name.
		description.setLocation(null);
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// The project must be opened after it is created before its files and build can be used.
		project.create(description, null);
		project.open(null);
		return project;
	}

	/** Runs the Enable GLiJ action that plugin.xml contributes to a project's context menu. */
	public static void enable(IProject project) throws Exception {
		// The popupMenus contributions are searched for the action with the GLiJ enable id whose
		// objectClass is IProject; the first match is run and the method returns.
		for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.popupMenus"))
			for (IConfigurationElement element : contribution.getChildren("action"))
				if ("lu.prinotro.glij.eclipse.enable".equals(element.getAttribute("id"))
						&& IProject.class.getName().equals(contribution.getAttribute("objectClass"))) {
					IObjectActionDelegate delegate = (IObjectActionDelegate) element.createExecutableExtension("class");
					// An empty Action stands in for the menu item, so the delegate can set its
					// enablement as it would for the real menu.
					Action action = new Action() {
					};
					// The delegate sees the project as the current selection, as it would from the
					// project's context menu.
					delegate.selectionChanged(action, new StructuredSelection(project));
					if (!action.isEnabled())
						throw new AssertionError("Enable GLiJ is disabled on " + project.getName());
					delegate.run(action);
					return;
				}
		throw new AssertionError("No Enable GLiJ action on projects");
	}

	/** Imports the example, enables GLiJ on it and builds it. */
	public static IProject builtExample(String name) throws Exception {
		IProject project = importExample(name);
		enable(project);
		build(project);
		return project;
	}

	/** A full build, then one more for the source folders the first one added. */
	public static void build(IProject project) throws Exception {
		project.build(IncrementalProjectBuilder.FULL_BUILD, null);
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
	}

	public static void write(IFile file, String text) throws Exception {
		// force is true, so the write goes ahead even if the workspace is out of sync with the
		// disk; keepHistory is false.
		file.setContents(text.getBytes(java.nio.charset.StandardCharsets.UTF_8), true, false, null);
	}

	public static String read(IFile file) throws IOException {
		// The file is read from disk, so the result shows what was written even if the workspace
		// has not been refreshed.
		return Files.readString(file.getLocation().toFile().toPath());
	}

	/**
	 * syncExec blocks until the work has run on the display thread; any Exception it throws is
	 * kept and rethrown here, in the calling thread.
	 */
	public static <T> T ui(Callable<T> work) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		Display.getDefault().syncExec(() -> {
			try {
				result.set(work.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	public static IWorkbenchPage page() {
		// The active page of the first workbench window.
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	/** Polls for up to a minute, so that jobs and the UI thread can work meanwhile. */
	public static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// The deadline is set once. The condition is checked on the UI thread every 100 ms, and
		// the sleep between checks is the loop's update step.
		for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end; Thread.sleep(100))
			if (ui(condition::getAsBoolean))
				return;
		throw new AssertionError("Timed out waiting for " + what);
	}

	static void closeEditors() {
		try {
			// false closes editors without saving or prompting, discarding their edits. Failures
			// are ignored so that cleanup never replaces a test's own result.
			ui(() -> page().closeAllEditors(false));
		} catch (Exception ignored) {
		}
	}
}
