/* Stand-in for the platform plug-in's AProjectCreationService (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.services;

import org.eclipse.core.resources.IProject;

/** Service creating new projects. */
public abstract class AProjectCreationService extends AProjectService {

	/** @return a command creating a project named <code>newProjectName</code> like the existing one, or null */
	public abstract IProjectCreationCommand createCommand(String newProjectName, IProject existingProject);
}
