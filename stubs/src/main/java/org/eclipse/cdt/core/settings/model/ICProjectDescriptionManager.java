/* Stand-in for Eclipse CDT's ICProjectDescriptionManager (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface ICProjectDescriptionManager {
	int SET_NO_SERIALIZE = 2;

	/** The project's description, or null when it has none. */
	ICProjectDescription getProjectDescription(IProject project);

	ICProjectDescription getProjectDescription(IProject project, boolean write);

	/** A new, not yet applied description (or the current one when {@code loadIfExists}). */
	ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists) throws CoreException;

	void setProjectDescription(IProject project, ICProjectDescription des) throws CoreException;

	void setProjectDescription(IProject project, ICProjectDescription des, int flags, IProgressMonitor monitor)
			throws CoreException;
}
