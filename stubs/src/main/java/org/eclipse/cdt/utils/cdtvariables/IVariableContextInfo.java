/* Stand-in for Eclipse CDT's IVariableContextInfo (not available here): a context level, its suppliers and the next (outer) level. */
package org.eclipse.cdt.utils.cdtvariables;

public interface IVariableContextInfo {
	ICdtVariableSupplier[] getSuppliers();

	IVariableContextInfo getNext();
}
