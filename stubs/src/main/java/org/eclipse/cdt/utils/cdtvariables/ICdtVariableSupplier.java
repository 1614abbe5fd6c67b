/* Stand-in for Eclipse CDT's ICdtVariableSupplier (not available here): answers variables for a context. */
package org.eclipse.cdt.utils.cdtvariables;

import org.eclipse.cdt.core.cdtvariables.ICdtVariable;

public interface ICdtVariableSupplier {
	ICdtVariable getVariable(String macroName, IVariableContextInfo context);
}
