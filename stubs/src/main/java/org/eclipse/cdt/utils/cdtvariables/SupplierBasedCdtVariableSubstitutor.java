/* Stand-in for Eclipse CDT's SupplierBasedCdtVariableSubstitutor (not available here): resolves names through the suppliers of a context chain. */
package org.eclipse.cdt.utils.cdtvariables;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.cdtvariables.CdtVariable;
import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.CdtVariableStatus;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;

public class SupplierBasedCdtVariableSubstitutor implements IVariableSubstitutor {
	private IVariableContextInfo fContextInfo;
	private String fInexistentMacroValue;
	private String fListDelimiter;
	private final Set<String> fResolving = new HashSet<>();

	/**
	 * @param contextInfo          where names are looked up, innermost level first (may be null: nothing is defined)
	 * @param inexistentMacroValue value of undefined names; null makes them an error
	 * @param listDelimiter        joins list values resolved to one string; null makes that an error
	 */
	public SupplierBasedCdtVariableSubstitutor(IVariableContextInfo contextInfo, String inexistentMacroValue,
			String listDelimiter) {
		fContextInfo = contextInfo;
		fInexistentMacroValue = inexistentMacroValue;
		fListDelimiter = listDelimiter;
	}

	/** The first variable of that name found along the context chain, or null. */
	protected ICdtVariable findVariable(String macroName) {
		for (IVariableContextInfo info = fContextInfo; info != null; info = info.getNext()) {
			ICdtVariableSupplier[] suppliers = info.getSuppliers();
			if (suppliers == null)
				continue;
			for (ICdtVariableSupplier supplier : suppliers) {
				ICdtVariable var = supplier.getVariable(macroName, info);
				if (var != null)
					return var;
			}
		}
		return null;
	}

	@Override
	public String resolveToString(String macroName) throws CdtVariableException {
		ICdtVariable var = findVariable(macroName);
		if (var == null)
			return undefined(macroName);
		enter(macroName);
		try {
			if (CdtVariable.isListType(var.getValueType())) {
				if (fListDelimiter == null)
					throw new CdtVariableException(CdtVariableStatus.TYPE_MACRO_NOT_STRING, macroName, null, macroName);
				return String.join(fListDelimiter, resolveAll(var.getStringListValue()));
			}
			return CdtVariableResolver.resolveToString(var.getStringValue(), this);
		} finally {
			fResolving.remove(macroName);
		}
	}

	@Override
	public String[] resolveToStringList(String macroName) throws CdtVariableException {
		ICdtVariable var = findVariable(macroName);
		if (var == null)
			return new String[] { undefined(macroName) };
		if (!CdtVariable.isListType(var.getValueType()))
			return new String[] { resolveToString(macroName) };
		enter(macroName);
		try {
			return resolveAll(var.getStringListValue()).toArray(new String[0]);
		} finally {
			fResolving.remove(macroName);
		}
	}

	private List<String> resolveAll(String[] values) throws CdtVariableException {
		List<String> result = new ArrayList<>();
		if (values != null)
			for (String value : values)
				result.add(CdtVariableResolver.resolveToString(value, this));
		return result;
	}

	private void enter(String macroName) throws CdtVariableException {
		if (!fResolving.add(macroName))
			throw new CdtVariableException(CdtVariableStatus.TYPE_MACROS_REFERENCE_EACHOTHER, macroName, null,
					macroName);
	}

	private String undefined(String macroName) throws CdtVariableException {
		if (fInexistentMacroValue == null)
			throw new CdtVariableException(CdtVariableStatus.TYPE_MACRO_UNDEFINED, macroName, null, macroName);
		return fInexistentMacroValue;
	}
}
