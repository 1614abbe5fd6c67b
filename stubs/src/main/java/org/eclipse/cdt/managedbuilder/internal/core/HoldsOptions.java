/* Stand-in for Eclipse CDT's HoldsOptions (not available here): the options of a tool or tool-chain. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;

public abstract class HoldsOptions extends BuildObject implements IHoldsOptions {
	/* package: read and written by ManagedBuildStore */ final List<IOption> localOptions = new ArrayList<>();

	protected HoldsOptions(String id, String name, boolean isExtensionElement) {
		super(id, name, isExtensionElement);
	}

	/** Adds an option defined by this holder. */
	public void addOption(IOption option) {
		localOptions.add(option);
	}

	@Override
	public IOption[] getOptions() {
		IBuildObject superObject = getSuperObject();
		return merge(superObject instanceof IHoldsOptions ? ((IHoldsOptions) superObject).getOptions() : new IOption[0],
				localOptions, IOption::getSuperClass).toArray(new IOption[0]);
	}

	@Override
	public IOption getOptionById(String id) {
		IOption local = findById(localOptions, id);
		if (local != null)
			return local;
		IBuildObject superObject = getSuperObject();
		return superObject instanceof IHoldsOptions ? ((IHoldsOptions) superObject).getOptionById(id) : null;
	}

	@Override
	public IOption getOptionBySuperClassId(String id) {
		if (id == null)
			return null;
		for (IOption o : getOptions())
			if (BuildObject.derivesFrom(o, id))
				return o;
		return null;
	}

	@Override
	public IOption createOption(IOption superClass, String id, String name, boolean isExtensionElement) {
		Option option = new Option(this, superClass, id, name, isExtensionElement);
		localOptions.add(option);
		return option;
	}

	/** The option of this holder to write a value to: the given one if it is local, else a new child of it. */
	IOption getEditableOption(IOption option) {
		if (option.getOptionHolder() == this && !((option instanceof Option) && ((Option) option).isExtensionElement()))
			return option;
		for (IOption local : localOptions)
			if (local.getSuperClass() == option)
				return local;
		return createOption(option, ManagedIds.childId(option.getId()), null, false);
	}
}
