/* Stand-in for Eclipse CDT's ICdtVariable (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.cdtvariables;

public interface ICdtVariable {
	int VALUE_TEXT = 1;
	int VALUE_TEXT_LIST = 2;
	int VALUE_PATH_FILE = 3;
	int VALUE_PATH_FILE_LIST = 4;
	int VALUE_PATH_DIR = 5;
	int VALUE_PATH_DIR_LIST = 6;
	int VALUE_PATH_ANY = 7;
	int VALUE_PATH_ANY_LIST = 8;

	String getName();

	int getValueType();

	/** The value of a single-value variable; a list variable raises an exception. */
	String getStringValue() throws CdtVariableException;

	/** The values of a list variable; a single-value variable raises an exception. */
	String[] getStringListValue() throws CdtVariableException;
}
