/* Stand-in for Eclipse CDT's CdtVariableStatus (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.cdtvariables;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class CdtVariableStatus extends Status {
	public static final int TYPE_MACRO_UNDEFINED = 1;
	public static final int TYPE_MACROS_REFERENCE_EACHOTHER = 2;
	public static final int TYPE_MACRO_REFERENCE_INCORRECT = 3;
	public static final int TYPE_MACRO_NOT_STRING = 4;
	public static final int TYPE_MACRO_NOT_STRINGLIST = 5;

	private static final String PLUGIN_ID = "org.eclipse.cdt.core"; //$NON-NLS-1$

	private final String fReferencedName;

	/**
	 * The macro name and expression arguments are used only to build the default message and are
	 * not kept; CDT's status also keeps them and returns them through getMacroName and
	 * getExpression.
	 */
	public CdtVariableStatus(int severity, int code, String message, Throwable exception, String macroName,
			String expression, String referencedName) {
		super(severity, PLUGIN_ID, code, message != null ? message : defaultMessage(code, macroName, referencedName),
				exception);
		fReferencedName = referencedName;
	}

	public CdtVariableStatus(int code, String macroName, String expression, String referencedName) {
		this(IStatus.ERROR, code, null, null, macroName, expression, referencedName);
	}

	private static String defaultMessage(int code, String macroName, String referencedName) {
		switch (code) {
		case TYPE_MACRO_UNDEFINED:
			return "Variable is undefined: " + referencedName; //$NON-NLS-1$
		case TYPE_MACROS_REFERENCE_EACHOTHER:
			return "Variables reference each other: " + macroName + ", " + referencedName; //$NON-NLS-1$ //$NON-NLS-2$
		case TYPE_MACRO_REFERENCE_INCORRECT:
			return "Variable is referenced incorrectly: " + referencedName; //$NON-NLS-1$
		case TYPE_MACRO_NOT_STRING:
			return "Variable is not a single-value variable: " + macroName; //$NON-NLS-1$
		case TYPE_MACRO_NOT_STRINGLIST:
			return "Variable is not a list variable: " + macroName; //$NON-NLS-1$
		default:
			return "Variable error: " + macroName; //$NON-NLS-1$
		}
	}

	public String getReferencedMacroName() {
		return fReferencedName;
	}
}
