/* Stand-in for Eclipse CDT's IBuildMacro (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.macros;

import org.eclipse.cdt.core.cdtvariables.ICdtVariable;

public interface IBuildMacro extends ICdtVariable {
	/** The value type, one of ICdtVariable's VALUE_ constants. */
	int getMacroValueType();

	@Override
	String getStringValue() throws BuildMacroException;

	@Override
	String[] getStringListValue() throws BuildMacroException;
}
