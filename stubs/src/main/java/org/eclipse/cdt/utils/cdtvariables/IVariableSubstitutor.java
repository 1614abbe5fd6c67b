/* Stand-in for Eclipse CDT's IVariableSubstitutor (not available here): resolves a variable name to its value(s). */
package org.eclipse.cdt.utils.cdtvariables;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;

public interface IVariableSubstitutor {
	String resolveToString(String macroName) throws CdtVariableException;

	String[] resolveToStringList(String macroName) throws CdtVariableException;
}
