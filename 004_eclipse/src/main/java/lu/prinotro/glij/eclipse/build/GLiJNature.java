/*
 * Project nature whose configure places the GLiJ builder at the front of the build spec, once, and
 * whose deconfigure removes every GLiJ builder command. Eclipse supplies the project through
 * setProject before either call.
 */
package lu.prinotro.glij.eclipse.build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lu.prinotro.glij.eclipse.GLiJPlugin;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/** Project nature that attaches the GLiJ builder. */
public final class GLiJNature implements IProjectNature {

	private IProject project;

	@Override
	public void configure() throws CoreException {
		final IProjectDescription description = project.getDescription();
		// If the builder is already in the spec, nothing is changed, so configuring again does not
		// add a duplicate.
		for(final ICommand command : description.getBuildSpec()) {
			if(GLiJPlugin.BUILDER.equals(command.getBuilderName())) {
				return;
			}
		}
		final ICommand generator = description.newCommand();
		generator.setBuilderName(GLiJPlugin.BUILDER);
		final List<ICommand> commands = new ArrayList<>();
		// The builder goes first so generation runs before the existing builders. For example, a
		// spec of [java builder] becomes [GLiJ builder, java builder], letting Java compile the
		// generated sources in the same build.
		commands.add(generator);
		commands.addAll(List.of(description.getBuildSpec()));
		description.setBuildSpec(commands.toArray(ICommand[]::new));
		project.setDescription(description, null);
	}

	@Override
	public void deconfigure() throws CoreException {
		final IProjectDescription description = project.getDescription();
		// Every matching command is removed, not just the first, and the remaining commands keep
		// their order.
		description.setBuildSpec(Arrays.stream(description.getBuildSpec())
				.filter(command -> !GLiJPlugin.BUILDER.equals(command.getBuilderName()))
				.toArray(ICommand[]::new));
		project.setDescription(description, null);
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(final IProject project) {
		this.project = project;
	}

}
