/* Stand-in for Eclipse CDT's BuildMacroException (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.macros;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.CdtVariableStatus;

public class BuildMacroException extends CdtVariableException {
	private static final long serialVersionUID = 1L;

	public BuildMacroException(CdtVariableStatus status) {
		super(status);
	}
}
