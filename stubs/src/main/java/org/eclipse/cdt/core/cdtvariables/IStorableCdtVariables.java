/* Stand-in for Eclipse CDT's IStorableCdtVariables (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.cdtvariables;

/** A modifiable set of variables, keyed by name. */
public interface IStorableCdtVariables {
	ICdtVariable createMacro(String name, int type, String value);

	ICdtVariable createMacro(String name, int type, String[] value);

	ICdtVariable getMacro(String name);

	ICdtVariable[] getMacros();

	ICdtVariable deleteMacro(String name);
}
