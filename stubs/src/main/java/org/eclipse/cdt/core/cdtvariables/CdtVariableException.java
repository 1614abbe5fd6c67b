/* Stand-in for Eclipse CDT's CdtVariableException (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.core.runtime.CoreException;

public class CdtVariableException extends CoreException {
	private static final long serialVersionUID = 1L;

	public CdtVariableException(CdtVariableStatus status) {
		super(status);
	}

	public CdtVariableException(int code, String macroName, String expression, String referencedName) {
		this(new CdtVariableStatus(code, macroName, expression, referencedName));
	}
}
