/* Stand-in for Eclipse CDT's OptionContextData (not available here): an option and its holder as a macro context. */
package org.eclipse.cdt.managedbuilder.internal.macros;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.macros.IOptionContextData;

public class OptionContextData implements IOptionContextData {
	private final IOption option;
	private final IHoldsOptions holder;

	public OptionContextData(IOption option, IHoldsOptions holder) {
		this.option = option;
		this.holder = holder;
	}

	@Override
	public IOption getOption() {
		return option;
	}

	@Override
	public IBuildObject getParent() {
		return configurationOf(holder);
	}

	/** The configuration a tool or tool-chain belongs to, or null. */
	static IBuildObject configurationOf(IBuildObject holder) {
		if (holder instanceof IToolChain)
			return ((IToolChain) holder).getParent();
		if (holder instanceof ITool) {
			IBuildObject parent = ((ITool) holder).getParent();
			if (parent instanceof IToolChain)
				return ((IToolChain) parent).getParent();
			if (parent instanceof IResourceInfo)
				return ((IResourceInfo) parent).getParent();
		}
		return null;
	}
}
