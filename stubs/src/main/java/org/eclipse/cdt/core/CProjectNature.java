/* Stand-in for Eclipse CDT's CProjectNature (not available here): the C nature and the add-nature helper. */
package org.eclipse.cdt.core;

import java.util.Arrays;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class CProjectNature implements IProjectNature {
	public static final String C_NATURE_ID = CCorePlugin.PLUGIN_ID + ".cnature"; //$NON-NLS-1$

	private IProject fProject;

	public static void addCNature(IProject project, IProgressMonitor monitor) throws CoreException {
		addNature(project, C_NATURE_ID, monitor);
	}

	/** Appends {@code natureId} to the project's natures unless it is there already. */
	public static void addNature(IProject project, String natureId, IProgressMonitor monitor) throws CoreException {
		IProjectDescription description = project.getDescription();
		String[] natures = description.getNatureIds();
		if (Arrays.asList(natures).contains(natureId))
			return;
		String[] newNatures = Arrays.copyOf(natures, natures.length + 1);
		newNatures[natures.length] = natureId;
		description.setNatureIds(newNatures);
		project.setDescription(description, monitor);
	}

	@Override
	public void configure() throws CoreException {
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
