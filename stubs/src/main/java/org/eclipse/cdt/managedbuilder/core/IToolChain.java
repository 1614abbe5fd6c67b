/* Stand-in for Eclipse CDT's IToolChain (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IToolChain extends IHoldsOptions {
	IConfiguration getParent();

	IToolChain getSuperClass();

	ITool[] getTools();

	ITool getTool(String id);

	ITool createTool(ITool superClass, String id, String name, boolean isExtensionElement);

	String getTargetToolIds();

	void setTargetToolIds(String targetToolIds);

	String[] getTargetToolList();

	IOutputType[] getSecondaryOutputs();

	void setSecondaryOutputs(String ids);

	boolean isExtensionElement();
}
