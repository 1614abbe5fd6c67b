/* Stand-in for Eclipse CDT's ToolChain (not available here): the tools, options and builder of a configuration. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.macros.IConfigurationBuildMacroSupplier;

public class ToolChain extends HoldsOptions implements IToolChain {
	private IConfiguration parent;
	private final IToolChain superClass;
	/* package: read and written by ManagedBuildStore */ final List<ITool> tools = new ArrayList<>();
	/* package: read and written by ManagedBuildStore */ String targetToolIds;
	/* package: read and written by ManagedBuildStore */ String secondaryOutputIds;
	/* package: read and written by ManagedBuildStore */ IBuilder builder;
	private IConfigurationBuildMacroSupplier macroSupplier;
	private String macroSupplierClassName;

	public ToolChain(IConfiguration parent, IToolChain superClass, String id, String name, boolean isExtensionElement) {
		super(id, name, isExtensionElement);
		this.parent = parent;
		this.superClass = superClass;
	}

	@Override
	protected IBuildObject getSuperObject() {
		return superClass;
	}

	@Override
	public IConfiguration getParent() {
		return parent;
	}

	void setParent(IConfiguration parent) {
		this.parent = parent;
	}

	@Override
	public IToolChain getSuperClass() {
		return superClass;
	}

	/** Adds a tool defined by this tool-chain. */
	public void addTool(ITool tool) {
		tools.add(tool);
	}

	@Override
	public ITool[] getTools() {
		return merge(superClass != null ? superClass.getTools() : new ITool[0], tools, ITool::getSuperClass)
				.toArray(new ITool[0]);
	}

	@Override
	public ITool getTool(String toolId) {
		return findById(Arrays.asList(getTools()), toolId);
	}

	@Override
	public ITool createTool(ITool superClass, String toolId, String toolName, boolean isExtensionElement) {
		Tool tool = new Tool(this, superClass, toolId, toolName, isExtensionElement);
		tools.add(tool);
		if (parent != null)
			parent.setRebuildState(true);
		return tool;
	}

	@Override
	public String getTargetToolIds() {
		return inherit(targetToolIds, superClass, s -> s.getTargetToolIds(), null);
	}

	@Override
	public void setTargetToolIds(String targetToolIds) {
		this.targetToolIds = targetToolIds;
	}

	@Override
	public String[] getTargetToolList() {
		String ids = getTargetToolIds();
		return ids == null || ids.isEmpty() ? new String[0] : ids.split(";"); //$NON-NLS-1$
	}

	/** @return the output types of this tool-chain's tools that are build targets besides the target tool's */
	@Override
	public IOutputType[] getSecondaryOutputs() {
		List<IOutputType> outputs = new ArrayList<>();
		for (String id : secondaryOutputIds == null ? new String[0] : secondaryOutputIds.split(";")) //$NON-NLS-1$
			for (ITool tool : getTools())
				for (IOutputType output : tool.getOutputTypes())
					if (derivesFrom(output, id) && !outputs.contains(output))
						outputs.add(output);
		return outputs.toArray(new IOutputType[0]);
	}

	@Override
	public void setSecondaryOutputs(String ids) {
		secondaryOutputIds = ids;
	}

	/**
	 * A super tool-chain of another class than this one gives null here, while CDT's tool-chain
	 * asks any super tool-chain for its builder.
	 */
	public IBuilder getBuilder() {
		if (builder == null && superClass instanceof ToolChain)
			return ((ToolChain) superClass).getBuilder();
		return builder;
	}

	public void setBuilder(IBuilder builder) {
		this.builder = builder;
	}

	/** The builder of this tool-chain, made local (derived from the inherited one) on first call. */
	public IBuilder getEditableBuilder() {
		if (builder == null) {
			IBuilder inherited = getBuilder();
			String builderId = ManagedIds.childId(inherited != null ? inherited.getId() : id + ".builder"); //$NON-NLS-1$
			builder = new Builder(this, inherited, builderId, null, false);
		}
		return builder;
	}

	public IConfigurationBuildMacroSupplier getConfigurationMacroSupplier() {
		if (macroSupplier == null && macroSupplierClassName != null)
			macroSupplier = instantiate(macroSupplierClassName, IConfigurationBuildMacroSupplier.class);
		if (macroSupplier == null && superClass instanceof ToolChain)
			return ((ToolChain) superClass).getConfigurationMacroSupplier();
		return macroSupplier;
	}

	public void setConfigurationMacroSupplierClassName(String className) {
		this.macroSupplierClassName = className;
		this.macroSupplier = null;
	}
}
