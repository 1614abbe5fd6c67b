/* Stand-in for Eclipse CDT's IResourceInfo (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.IPath;

public interface IResourceInfo extends IBuildObject {
	IConfiguration getParent();

	IPath getPath();

	boolean isExcluded();

	void setExclude(boolean excluded);

	ITool[] getTools();

	ITool getTool(String id);
}
