/* Stand-in for Eclipse CDT's MakeProjectNature (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.make.core;

import java.util.Arrays;

import org.eclipse.cdt.core.CProjectNature;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class MakeProjectNature implements IProjectNature {
	public static final String NATURE_ID = MakeCorePlugin.PLUGIN_ID + ".makeNature"; //$NON-NLS-1$

	private IProject fProject;

	/** Adds the make nature and the make builder to the project. */
	public static void addNature(IProject project, IProgressMonitor monitor) throws CoreException {
		CProjectNature.addNature(project, NATURE_ID, monitor);
		addToBuildSpec(project, MakeBuilder.BUILDER_ID, monitor);
	}

	/** Appends a build command for {@code builderID} unless the project has one. */
	public static void addToBuildSpec(IProject project, String builderID, IProgressMonitor monitor)
			throws CoreException {
		IProjectDescription description = project.getDescription();
		ICommand[] commands = description.getBuildSpec();
		for (ICommand command : commands)
			if (builderID.equals(command.getBuilderName()))
				return;
		ICommand command = description.newCommand();
		command.setBuilderName(builderID);
		ICommand[] newCommands = Arrays.copyOf(commands, commands.length + 1);
		newCommands[commands.length] = command;
		description.setBuildSpec(newCommands);
		project.setDescription(description, monitor);
	}

	@Override
	public void configure() throws CoreException {
		addToBuildSpec(fProject, MakeBuilder.BUILDER_ID, null);
	}

	@Override
	public void deconfigure() throws CoreException {
	}

	@Override
	public IProject getProject() {
		return fProject;
	}

	@Override
	public void setProject(IProject project) {
		fProject = project;
	}
}
