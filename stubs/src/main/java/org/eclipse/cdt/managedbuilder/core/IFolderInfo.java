/* Stand-in for Eclipse CDT's IFolderInfo (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IFolderInfo extends IResourceInfo {
	IToolChain getToolChain();

	ITool[] getFilteredTools();
}
