/* Stand-in for Eclipse CDT's FolderInfo (not available here): the tool-chain used for one folder of a configuration. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.core.runtime.IPath;

public class FolderInfo extends ResourceInfo implements IFolderInfo {
	/** Own tool-chain of a sub-folder; null for the root folder, which uses the configuration's. */
	/* package: read and written by ManagedBuildStore */ ToolChain toolChain;

	public FolderInfo(IConfiguration configuration, IPath path, String id) {
		super(configuration, path, id);
	}

	/** Gives this folder a tool-chain derived from the given one, with local children of its tools. */
	void deriveToolChain(IToolChain base) {
		if (base == null)
			return;
		toolChain = new ToolChain(getParent(), base, ManagedIds.childId(base.getId()), null, false);
		for (ITool tool : base.getTools())
			toolChain.createTool(tool, ManagedIds.childId(tool.getId()), null, false);
	}

	@Override
	public IToolChain getToolChain() {
		return toolChain != null ? toolChain : getParent().getToolChain();
	}

	@Override
	public ITool[] getTools() {
		IToolChain tc = getToolChain();
		return tc != null ? tc.getTools() : new ITool[0];
	}

	/** The tools that build some file type of this configuration's sources, i.e. not custom build steps. */
	@Override
	public ITool[] getFilteredTools() {
		List<ITool> result = new ArrayList<>();
		for (ITool t : getTools())
			if (!t.getCustomBuildStep())
				result.add(t);
		return result.toArray(new ITool[0]);
	}
}
