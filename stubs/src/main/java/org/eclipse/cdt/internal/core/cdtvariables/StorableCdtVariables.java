/* Stand-in for Eclipse CDT's StorableCdtVariables (not available here): variables kept by name, in insertion order. */
package org.eclipse.cdt.internal.core.cdtvariables;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.core.cdtvariables.CdtVariable;
import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.cdtvariables.IStorableCdtVariables;

public class StorableCdtVariables implements IStorableCdtVariables {
	private final Map<String, ICdtVariable> fMacros = new LinkedHashMap<>();

	public StorableCdtVariables() {
	}

	/** A copy holding the same variables as {@code base}. */
	public StorableCdtVariables(StorableCdtVariables base) {
		fMacros.putAll(base.fMacros);
	}

	@Override
	public ICdtVariable createMacro(String name, int type, String value) {
		return put(new CdtVariable(name, type, value));
	}

	@Override
	public ICdtVariable createMacro(String name, int type, String[] value) {
		return put(new CdtVariable(name, type, value));
	}

	private ICdtVariable put(ICdtVariable var) {
		if (var.getName() == null || var.getName().isEmpty())
			return null;
		fMacros.put(var.getName(), var);
		return var;
	}

	@Override
	public ICdtVariable getMacro(String name) {
		return fMacros.get(name);
	}

	@Override
	public ICdtVariable[] getMacros() {
		return fMacros.values().toArray(new ICdtVariable[0]);
	}

	@Override
	public ICdtVariable deleteMacro(String name) {
		return fMacros.remove(name);
	}

	/** True when both sets hold the same names with the same types and values. */
	public boolean sameContent(StorableCdtVariables other) {
		if (!fMacros.keySet().equals(other.fMacros.keySet()))
			return false;
		for (ICdtVariable var : fMacros.values()) {
			ICdtVariable o = other.fMacros.get(var.getName());
			if (o.getValueType() != var.getValueType() || !valueOf(o).equals(valueOf(var)))
				return false;
		}
		return true;
	}

	private static String valueOf(ICdtVariable var) {
		try {
			return CdtVariable.isListType(var.getValueType())
					? String.valueOf(java.util.Arrays.asList(var.getStringListValue()))
					: String.valueOf(var.getStringValue());
		} catch (CdtVariableException e) {
			return ""; //$NON-NLS-1$
		}
	}
}
