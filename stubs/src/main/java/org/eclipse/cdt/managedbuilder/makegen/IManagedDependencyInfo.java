/* Stand-in for Eclipse CDT's IManagedDependencyInfo (not available here): the source a dependency calculation is for. */
package org.eclipse.cdt.managedbuilder.makegen;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;

public interface IManagedDependencyInfo {
	IPath getSource();

	IBuildObject getBuildContext();

	ITool getTool();

	IPath getTopBuildDirectory();
}
