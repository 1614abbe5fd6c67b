/* Stand-in for Eclipse CDT's IResourceConfiguration (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IResourceConfiguration extends IResourceInfo {
	int KIND_APPLY_RCBS_TOOL_AS_OVERRIDE = 1;
	int KIND_APPLY_RCBS_TOOL_BEFORE = 2;
	int KIND_APPLY_RCBS_TOOL_AFTER = 3;
	int KIND_DISABLE_RCBS_TOOL = 4;

	int getRcbsApplicability();

	void setRcbsApplicability(int value);

	/** The tools run on this resource, taking the resource custom build step setting into account. */
	ITool[] getToolsToInvoke();

	ITool createTool(ITool superClass, String id, String name, boolean isExtensionElement);
}
