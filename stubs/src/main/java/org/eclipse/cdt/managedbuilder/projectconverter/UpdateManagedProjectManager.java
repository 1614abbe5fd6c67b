/* Stand-in for Eclipse CDT's UpdateManagedProjectManager (not available here): the conversion of older build info,
 * asked of the update-project query. */
package org.eclipse.cdt.managedbuilder.projectconverter;

import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.ui.dialogs.IOverwriteQuery;

public class UpdateManagedProjectManager {
	private static IOverwriteQuery updateProjectQuery;

	/** Sets the query asked before an old project is converted; null to ask nobody. */
	public static synchronized void setUpdateProjectQuery(IOverwriteQuery query) {
		updateProjectQuery = query;
	}

	public static synchronized IOverwriteQuery getUpdateProjectQuery() {
		return updateProjectQuery;
	}

	/** Whether the build info has the version that this managed build writes. */
	public static boolean isCompatibleProject(IManagedBuildInfo info) {
		return info != null && ManagedBuildManager.BUILD_INFO_VERSION.equals(info.getVersion());
	}

	/**
	 * Converts build info of an older version: the update-project query is asked with the project's full path and,
	 * when it answers yes (or all), the info takes the current version and is written into the project's file. Without
	 * a query there is nobody to ask (no workbench), and the conversion does not happen.
	 *
	 * @throws CoreException with a CANCEL status when the conversion does not happen
	 */
	public static void updateProject(IProject project, IManagedBuildInfo info) throws CoreException {
		if (isCompatibleProject(info))
			return;
		IOverwriteQuery query = getUpdateProjectQuery();
		String answer = query != null ? query.queryOverwrite(project.getFullPath().toString()) : IOverwriteQuery.NO;
		if (!IOverwriteQuery.YES.equalsIgnoreCase(answer) && !IOverwriteQuery.ALL.equalsIgnoreCase(answer))
			throw new CoreException(new Status(IStatus.CANCEL, "org.eclipse.cdt.managedbuilder.core", //$NON-NLS-1$
					"The build information of project " + project.getName() + " was not converted.")); //$NON-NLS-1$ //$NON-NLS-2$
		info.setVersion(ManagedBuildManager.BUILD_INFO_VERSION);
		ManagedBuildManager.saveBuildInfo(project, true);
	}
}
