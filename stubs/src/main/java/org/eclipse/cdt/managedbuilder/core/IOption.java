/* Stand-in for Eclipse CDT's IOption (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

/**
 * Numbers the option value kinds and browse kinds as int codes, and declares getters for an
 * option's value, its command-line flags and its enumerated entries.
 */
public interface IOption extends IBuildObject {
	int BOOLEAN = 0;
	int ENUMERATED = 1;
	int STRING = 2;
	int STRING_LIST = 3;
	int INCLUDE_PATH = 4;
	int PREPROCESSOR_SYMBOLS = 5;
	int LIBRARIES = 6;
	int OBJECTS = 7;
	int INCLUDE_FILES = 8;
	int LIBRARY_PATHS = 9;
	int LIBRARY_FILES = 10;
	int MACRO_FILES = 11;

	int BROWSE_NONE = 0;
	int BROWSE_FILE = 1;
	int BROWSE_DIR = 2;

	IOption getSuperClass();

	IHoldsOptions getOptionHolder();

	int getValueType() throws BuildException;

	/** The value type with the list kinds (include paths, symbols, libraries, ...) folded into STRING_LIST. */
	int getBasicValueType() throws BuildException;

	Object getValue();

	Object getDefaultValue();

	void setValue(Object value) throws BuildException;

	boolean getBooleanValue() throws BuildException;

	String getStringValue() throws BuildException;

	String[] getStringListValue() throws BuildException;

	String[] getBasicStringListValue() throws BuildException;

	String[] getLibraries() throws BuildException;

	String[] getUserObjects() throws BuildException;

	String getCommand();

	String getCommandFalse();

	int getBrowseType();

	String[] getApplicableValues();

	String getEnumCommand(String id) throws BuildException;

	String getEnumName(String id) throws BuildException;

	String getEnumeratedId(String name) throws BuildException;

	IOptionApplicability getApplicabilityCalculator();

	org.eclipse.cdt.managedbuilder.macros.IOptionContextData getOptionContextData(IHoldsOptions holder);
}
