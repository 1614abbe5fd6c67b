/* Stand-in for Eclipse CDT's BuildfileMacroSubstitutor (not available here): resolves macros for build file (makefile) text. */
package org.eclipse.cdt.managedbuilder.internal.macros;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacro;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.cdt.utils.cdtvariables.SupplierBasedCdtVariableSubstitutor;

public class BuildfileMacroSubstitutor extends SupplierBasedCdtVariableSubstitutor {
	private final IConfiguration configuration;
	private final String inexistentMacroValue;
	private final String listDelimiter;
	private int contextType;
	private Object contextData;

	/**
	 * @param configuration the configuration whose macros are resolved; null for the workspace ones only
	 */
	public BuildfileMacroSubstitutor(IConfiguration configuration, String inexistentMacroValue, String listDelimiter) {
		super(null, inexistentMacroValue, listDelimiter);
		this.configuration = configuration;
		this.inexistentMacroValue = inexistentMacroValue;
		this.listDelimiter = listDelimiter == null ? " " : listDelimiter; //$NON-NLS-1$
	}

	/** From now on, resolves in the given context (as CDT's tool does for each option it makes flags of). */
	public void setMacroContextInfo(int contextType, Object contextData) {
		this.contextType = contextType;
		this.contextData = contextData;
	}

	private IBuildMacro find(String macroName) {
		IBuildMacroProvider provider = BuildMacroProvider.getDefault();
		if (contextType != 0)
			return provider.getMacro(macroName, contextType, contextData, true);
		return configuration != null
				? provider.getMacro(macroName, IBuildMacroProvider.CONTEXT_CONFIGURATION, configuration, true)
				: provider.getMacro(macroName, IBuildMacroProvider.CONTEXT_WORKSPACE, null, true);
	}

	@Override
	public String resolveToString(String macroName) throws CdtVariableException {
		IBuildMacro macro = find(macroName);
		if (macro == null)
			return inexistentMacroValue;
		try {
			// Unlike CDT's substitutor, which expands ${...} references held inside a macro's
			// value, this stub returns the stored value or joined list as it is.
			return BuildMacro.isList(macro.getMacroValueType()) ? String.join(listDelimiter, macro.getStringListValue())
					: macro.getStringValue();
		} catch (BuildMacroException e) {
			return inexistentMacroValue;
		}
	}

	@Override
	public String[] resolveToStringList(String macroName) throws CdtVariableException {
		IBuildMacro macro = find(macroName);
		if (macro == null)
			return inexistentMacroValue == null ? new String[0] : new String[] { inexistentMacroValue };
		try {
			return macro.getStringListValue();
		} catch (BuildMacroException e) {
			return new String[0];
		}
	}
}
