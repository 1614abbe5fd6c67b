/* Stand-in for the platform plug-in's IBuildDelegate (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.build;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;

/** Contributed check run on a configuration before it is built. */
public interface IBuildDelegate {

	IStatus preBuildValidate(IProject project, IConfiguration configuration);
}
