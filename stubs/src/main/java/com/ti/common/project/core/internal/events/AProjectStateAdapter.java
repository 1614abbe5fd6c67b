/* Stand-in for the platform plug-in's AProjectStateAdapter (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.events;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Listener for project state events sent by {@link ProjectStateMonitor}. Every method does nothing;
 * subclasses override the events they care about.
 */
public abstract class AProjectStateAdapter {

	public void onProjectCreated(ICProjectDescription projectDescription) throws CoreException {
	}

	public void onProjectImported(ICProjectDescription projectDescription) throws CoreException {
	}

	public void onProjectLoaded(ICProjectDescription projectDescription) throws CoreException {
	}

	public void onProjectUnloaded(IProject project) throws CoreException {
	}

	public void onActiveConfigurationChanged(ICProjectDescription projectDescription,
			ICConfigurationDescription newActiveConfiguration,
			ICConfigurationDescription previousActiveConfiguration) throws CoreException {
	}

	public void onConfigurationModified(ICProjectDescription projectDescription,
			ICConfigurationDescription configuration) throws CoreException {
	}

	public void onProjectBuild_Pre(ICProjectDescription projectDescription, int buildKind) throws CoreException {
	}

	public void onProjectBuild_Post(ICProjectDescription projectDescription, int buildKind) throws CoreException {
	}

	public void onResourceAdded(IResource resource, IProject project, IResourceChangeEvent event)
			throws CoreException {
	}

	public void onResourceRemoved(IResource resource, IPath movedToPath, IProject project,
			IResourceChangeEvent event) throws CoreException {
	}
}
