/*
 * Workbench action delegate that remembers the project from the latest selection. When run, it
 * appends the GLiJ nature to that project's nature ids unless the nature is already present. A
 * failure to read or write the project description is written to the plugin log rather than
 * thrown.
 */
package lu.prinotro.glij.eclipse.build;

import java.util.Arrays;

import lu.prinotro.glij.eclipse.GLiJPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IObjectActionDelegate;
import org.eclipse.ui.IWorkbenchPart;

/** Adds the GLiJ nature to the selected project while preserving its existing natures. */
public final class EnableGLiJAction implements IObjectActionDelegate {

	private IProject project;

	@Override
	public void setActivePart(final IAction action, final IWorkbenchPart targetPart) {}

	@Override
	public void selectionChanged(final IAction action, final ISelection selection) {
		// Only a project as the first selected element counts; any other selection clears the
		// field, and the action is enabled only for an accessible project.
		this.project = selection instanceof final IStructuredSelection structured && structured.getFirstElement() instanceof final IProject p ? p : null;
		action.setEnabled(project != null && project.isAccessible());
	}

	@Override
	public void run(final IAction action) {
		if(project == null) {
			return;
		}
		try {
			final IProjectDescription description = project.getDescription();

			// The early return keeps the nature id from being listed twice.
			if(Arrays.asList(description.getNatureIds()).contains(GLiJPlugin.NATURE)) {
				return;
			}

			String[] current = description.getNatureIds();
			String[] newNatures = Arrays.copyOf(current, current.length + 1);
			newNatures[current.length] = GLiJPlugin.NATURE;
			description.setNatureIds(newNatures);

			// Saving a description that contains the new nature id makes Eclipse configure the
			// nature, which attaches the GLiJ builder.
			project.setDescription(description, null);

		}catch(CoreException failure) {
			GLiJPlugin.getDefault().getLog().log(failure.getStatus());
		}
	}

}
