/* Stand-in for Eclipse CDT's IHoldsOptions (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

/** An element that owns options: a tool or a tool-chain. */
public interface IHoldsOptions extends IBuildObject {
	/** The options of this holder, its own ones replacing the inherited ones they derive from. */
	IOption[] getOptions();

	IOption getOptionById(String id);

	/** The option whose id or one of whose super-classes' id is the given id. */
	IOption getOptionBySuperClassId(String id);

	IOption createOption(IOption superClass, String id, String name, boolean isExtensionElement);
}
