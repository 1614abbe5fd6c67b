/* Stand-in for Eclipse CDT's UserVarSupplier (not available here): user variables per configuration and for the workspace. */
package org.eclipse.cdt.internal.core.cdtvariables;

import org.eclipse.cdt.core.cdtvariables.CdtVariable;
import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.cdtvariables.IStorableCdtVariables;
import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.internal.core.settings.model.CConfigurationDescription;

/**
 * Configuration variables live in the configuration description itself (so a configuration
 * created from a base carries them over); workspace variables live here.
 */
public class UserVarSupplier implements IUserVarSupplier {
	private static UserVarSupplier fInstance;

	private StorableCdtVariables fWorkspaceVariables = new StorableCdtVariables();

	public static synchronized UserVarSupplier getInstance() {
		if (fInstance == null)
			fInstance = new UserVarSupplier();
		return fInstance;
	}

	private StorableCdtVariables getVariables(ICConfigurationDescription cfg) {
		if (cfg == null)
			return fWorkspaceVariables;
		return ((CConfigurationDescription) cfg).getUserVariables();
	}

	@Override
	public synchronized ICdtVariable createMacro(String macroName, int type, String value,
			ICConfigurationDescription contextData) {
		return getVariables(contextData).createMacro(macroName, type, value);
	}

	@Override
	public synchronized ICdtVariable createMacro(String macroName, int type, String[] value,
			ICConfigurationDescription contextData) {
		return getVariables(contextData).createMacro(macroName, type, value);
	}

	@Override
	public synchronized ICdtVariable getMacro(String name, ICConfigurationDescription contextData) {
		return getVariables(contextData).getMacro(name);
	}

	@Override
	public synchronized ICdtVariable[] getMacros(ICConfigurationDescription contextData) {
		return getVariables(contextData).getMacros();
	}

	@Override
	public synchronized IStorableCdtVariables getWorkspaceVariablesCopy() {
		return new StorableCdtVariables(fWorkspaceVariables);
	}

	/**
	 * Workspace variables only replace the set held in memory here, so nothing outlives the
	 * session; CDT's UserVarSupplier also stores them with the workspace settings.
	 */
	@Override
	public synchronized boolean setWorkspaceVariables(IStorableCdtVariables vars) {
		StorableCdtVariables newVars = vars instanceof StorableCdtVariables ? new StorableCdtVariables((StorableCdtVariables) vars)
				: copyOf(vars);
		boolean changed = !newVars.sameContent(fWorkspaceVariables);
		fWorkspaceVariables = newVars;
		return changed;
	}

	private static StorableCdtVariables copyOf(IStorableCdtVariables vars) {
		StorableCdtVariables copy = new StorableCdtVariables();
		for (ICdtVariable var : vars.getMacros()) {
			try {
				if (CdtVariable.isListType(var.getValueType()))
					copy.createMacro(var.getName(), var.getValueType(), var.getStringListValue());
				else
					copy.createMacro(var.getName(), var.getValueType(), var.getStringValue());
			} catch (CdtVariableException e) {
				// a variable whose value cannot be read is not copied
			}
		}
		return copy;
	}
}
