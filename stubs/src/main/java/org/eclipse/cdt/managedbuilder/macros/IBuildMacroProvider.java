/* Stand-in for Eclipse CDT's IBuildMacroProvider (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.macros;

public interface IBuildMacroProvider {
	int CONTEXT_FILE = 1;
	int CONTEXT_OPTION = 2;
	int CONTEXT_CONFIGURATION = 3;
	int CONTEXT_PROJECT = 4;
	int CONTEXT_WORKSPACE = 5;
	int CONTEXT_INSTALLATIONS = 6;
	int CONTEXT_ECLIPSEENV = 7;

	/** The macro of the context (or, with includeParentContexts, of the enclosing contexts), or null. */
	IBuildMacro getMacro(String macroName, int contextType, Object contextData, boolean includeParentContexts);

	IBuildMacro[] getMacros(int contextType, Object contextData, boolean includeParentContexts);

	/**
	 * Resolves the macro references in the value. Undefined macros are replaced by nonexistentMacrosValue, or,
	 * when that is null, make this throw; list values are joined with listDelimiter.
	 */
	String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter, int contextType,
			Object contextData) throws BuildMacroException;
}
