/* Stand-in for Eclipse CDT's IUserVarSupplier (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.core.runtime.CoreException;

/**
 * User-defined variables of a configuration, or of the workspace when the configuration is
 * {@code null}.
 */
public interface IUserVarSupplier {
	ICdtVariable createMacro(String macroName, int type, String value, ICConfigurationDescription contextData);

	ICdtVariable createMacro(String macroName, int type, String[] value, ICConfigurationDescription contextData);

	ICdtVariable getMacro(String name, ICConfigurationDescription contextData);

	ICdtVariable[] getMacros(ICConfigurationDescription contextData);

	/** A detached copy of the workspace variables, to be written back with setWorkspaceVariables. */
	IStorableCdtVariables getWorkspaceVariablesCopy();

	/** Replaces the workspace variables; true if they changed. */
	boolean setWorkspaceVariables(IStorableCdtVariables vars) throws CoreException;
}
