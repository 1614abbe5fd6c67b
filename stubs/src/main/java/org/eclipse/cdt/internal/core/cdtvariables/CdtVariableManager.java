/* Stand-in for Eclipse CDT's CdtVariableManager (not available here): only the members this plug-in calls or overrides. */
package org.eclipse.cdt.internal.core.cdtvariables;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.utils.cdtvariables.CdtVariableResolver;
import org.eclipse.cdt.utils.cdtvariables.ICdtVariableSupplier;
import org.eclipse.cdt.utils.cdtvariables.IVariableContextInfo;
import org.eclipse.cdt.utils.cdtvariables.SupplierBasedCdtVariableSubstitutor;

/**
 * The variables visible to a configuration are its user variables over the workspace user
 * variables; those of the workspace ({@code null} configuration) are the workspace user variables.
 */
public class CdtVariableManager {
	/** The shared instance; replaced by reflection in this plug-in, so keep the name. */
	private static CdtVariableManager fDefault;

	protected CdtVariableManager() {
	}

	public static CdtVariableManager getDefault() {
		synchronized (CdtVariableManager.class) {
			if (fDefault == null)
				fDefault = new CdtVariableManager();
			return fDefault;
		}
	}

	/** The variables visible to {@code cfg} (workspace when null); a configuration name hides a workspace one. */
	public ICdtVariable[] getVariables(ICConfigurationDescription cfg) {
		Map<String, ICdtVariable> variables = new LinkedHashMap<>();
		UserVarSupplier users = UserVarSupplier.getInstance();
		for (ICdtVariable var : users.getMacros(null))
			variables.put(var.getName(), var);
		if (cfg != null)
			for (ICdtVariable var : users.getMacros(cfg))
				variables.put(var.getName(), var);
		return variables.values().toArray(new ICdtVariable[0]);
	}

	public ICdtVariable getVariable(String name, ICConfigurationDescription cfg) {
		for (ICdtVariable var : getVariables(cfg))
			if (var.getName().equals(name))
				return var;
		return null;
	}

	/**
	 * Expands the references in {@code value} with the variables of {@code getVariables(cfg)}.
	 * Undefined names give {@code nonexistentMacrosValue} (an error when null); list values are
	 * joined with {@code listDelimiter} (an error when null).
	 */
	public String resolveValue(String value, String nonexistentMacrosValue, String listDelimiter,
			ICConfigurationDescription cfg) throws CdtVariableException {
		ICdtVariableSupplier supplier = new ICdtVariableSupplier() {
			@Override
			public ICdtVariable getVariable(String macroName, IVariableContextInfo context) {
				return CdtVariableManager.this.getVariable(macroName, cfg);
			}
		};
		IVariableContextInfo context = new IVariableContextInfo() {
			@Override
			public ICdtVariableSupplier[] getSuppliers() {
				return new ICdtVariableSupplier[] { supplier };
			}

			@Override
			public IVariableContextInfo getNext() {
				return null;
			}
		};
		return CdtVariableResolver.resolveToString(value,
				new SupplierBasedCdtVariableSubstitutor(context, nonexistentMacrosValue, listDelimiter));
	}
}
