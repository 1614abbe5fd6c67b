/* Stand-in for Eclipse CDT's ResourceConfiguration / file info (not available here): the tools used for one file. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;

public class FileInfo extends ResourceInfo implements IFileInfo {
	private final List<ITool> tools = new ArrayList<>();
	private int rcbsApplicability = KIND_DISABLE_RCBS_TOOL;

	public FileInfo(IConfiguration configuration, IPath path, String id) {
		super(configuration, path, id);
	}

	@Override
	public ITool[] getTools() {
		return tools.toArray(new ITool[0]);
	}

	@Override
	public ITool createTool(ITool superClass, String toolId, String toolName, boolean isExtensionElement) {
		Tool tool = new Tool(this, superClass, toolId, toolName, isExtensionElement);
		tools.add(tool);
		getParent().setRebuildState(true);
		return tool;
	}

	@Override
	public int getRcbsApplicability() {
		return rcbsApplicability;
	}

	@Override
	public void setRcbsApplicability(int value) {
		rcbsApplicability = value;
		getParent().setRebuildState(true);
	}

	@Override
	public ITool[] getToolsToInvoke() {
		List<ITool> rcbs = new ArrayList<>();
		List<ITool> others = new ArrayList<>();
		for (ITool t : tools)
			(t.getCustomBuildStep() ? rcbs : others).add(t);
		List<ITool> result = new ArrayList<>();
		if (rcbs.isEmpty() || rcbsApplicability == KIND_DISABLE_RCBS_TOOL) {
			result.addAll(others);
		} else if (rcbsApplicability == KIND_APPLY_RCBS_TOOL_AS_OVERRIDE) {
			result.addAll(rcbs);
		} else if (rcbsApplicability == KIND_APPLY_RCBS_TOOL_BEFORE) {
			result.addAll(rcbs);
			result.addAll(others);
		} else {
			result.addAll(others);
			result.addAll(rcbs);
		}
		return result.toArray(new ITool[0]);
	}
}
