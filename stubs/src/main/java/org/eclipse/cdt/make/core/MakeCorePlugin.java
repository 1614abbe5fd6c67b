/* Stand-in for Eclipse CDT's MakeCorePlugin (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.make.core;

import org.eclipse.cdt.make.internal.core.BuildInfo;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class MakeCorePlugin {
	public static final String PLUGIN_ID = "org.eclipse.cdt.make.core"; //$NON-NLS-1$
	public static final String MAKE_PROJECT_ID = PLUGIN_ID + ".make"; //$NON-NLS-1$

	/** The make settings of the project's build command for {@code builderID}. */
	public static IMakeBuilderInfo createBuildInfo(IProject project, String builderID) throws CoreException {
		return new BuildInfo(project, builderID);
	}
}
