/* Stand-in for Eclipse CDT's ManagedCProjectNature (not available here): adds the managed build nature and builder. */
package org.eclipse.cdt.managedbuilder.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.core.CProjectNature;
import org.eclipse.cdt.make.core.MakeProjectNature;
import org.eclipse.cdt.managedbuilder.internal.core.CommonBuilder;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class ManagedCProjectNature implements IProjectNature {
	public static final String MNG_NATURE_ID = ManagedBuilderCorePlugin.PLUGIN_ID + ".managedBuildNature"; //$NON-NLS-1$
	public static final String BUILDER_ID = CommonBuilder.BUILDER_ID;

	private IProject project;

	public static void addManagedNature(IProject project, IProgressMonitor monitor) throws CoreException {
		CProjectNature.addNature(project, MNG_NATURE_ID, monitor);
	}

	public static void addManagedBuilder(IProject project, IProgressMonitor monitor) throws CoreException {
		MakeProjectNature.addToBuildSpec(project, BUILDER_ID, monitor);
	}

	@Override
	public void configure() throws CoreException {
		addManagedBuilder(project, null);
	}

	@Override
	public void deconfigure() throws CoreException {
		// Drops every build command named with the builder id and writes the description back only
		// when one was removed, whereas CDT's own nature leaves the build spec unchanged on
		// deconfigure.
		IProjectDescription description = project.getDescription();
		List<ICommand> commands = new ArrayList<>(Arrays.asList(description.getBuildSpec()));
		if (commands.removeIf(c -> BUILDER_ID.equals(c.getBuilderName()))) {
			description.setBuildSpec(commands.toArray(new ICommand[0]));
			project.setDescription(description, null);
		}
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
