/* Stand-in for Eclipse CDT's CdtVariable (not available here): a plain named, typed variable value. */
package org.eclipse.cdt.core.cdtvariables;

import java.util.Arrays;

public class CdtVariable implements ICdtVariable {
	protected String fName;
	protected int fType;
	protected String fStringValue;
	protected String[] fStringListValue;

	public CdtVariable(String name, int type, String value) {
		fName = name;
		fType = type;
		fStringValue = value;
	}

	public CdtVariable(String name, int type, String[] value) {
		fName = name;
		fType = type;
		fStringListValue = value == null ? null : value.clone();
	}

	/** True for the *_LIST value types. */
	public static boolean isListType(int type) {
		return type == VALUE_TEXT_LIST || type == VALUE_PATH_FILE_LIST || type == VALUE_PATH_DIR_LIST
				|| type == VALUE_PATH_ANY_LIST;
	}

	@Override
	public String getName() {
		return fName;
	}

	@Override
	public int getValueType() {
		return fType;
	}

	@Override
	public String getStringValue() throws CdtVariableException {
		if (isListType(fType))
			throw new CdtVariableException(CdtVariableStatus.TYPE_MACRO_NOT_STRING, fName, null, fName);
		return fStringValue;
	}

	@Override
	public String[] getStringListValue() throws CdtVariableException {
		if (!isListType(fType))
			throw new CdtVariableException(CdtVariableStatus.TYPE_MACRO_NOT_STRINGLIST, fName, null, fName);
		return fStringListValue == null ? null : fStringListValue.clone();
	}

	@Override
	public String toString() {
		return fName + "=" + (isListType(fType) ? Arrays.toString(fStringListValue) : fStringValue); //$NON-NLS-1$
	}
}
