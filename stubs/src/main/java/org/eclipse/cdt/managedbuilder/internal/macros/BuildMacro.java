/* Stand-in for Eclipse CDT's BuildMacro (not available here): a named macro with a text or list value. */
package org.eclipse.cdt.managedbuilder.internal.macros;

import org.eclipse.cdt.managedbuilder.macros.IBuildMacro;

public class BuildMacro implements IBuildMacro {
	private final String name;
	private final int type;
	private final String value;
	private final String[] values;

	public BuildMacro(String name, int type, String value) {
		this.name = name;
		this.type = type;
		this.value = value;
		this.values = null;
	}

	public BuildMacro(String name, int type, String[] values) {
		this.name = name;
		this.type = type;
		this.value = null;
		this.values = values == null ? new String[0] : values.clone();
	}

	/** Whether the value type is one of the list types. */
	public static boolean isList(int type) {
		return type == VALUE_TEXT_LIST || type == VALUE_PATH_FILE_LIST || type == VALUE_PATH_DIR_LIST
				|| type == VALUE_PATH_ANY_LIST;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getMacroValueType() {
		return type;
	}

	@Override
	public int getValueType() {
		return type;
	}

	/** The text value; a list value is joined with spaces. */
	@Override
	public String getStringValue() {
		return values != null ? String.join(" ", values) : value; //$NON-NLS-1$
	}

	/** The list value; a text value is a list of one. */
	@Override
	public String[] getStringListValue() {
		if (values != null)
			return values.clone();
		return value == null ? new String[0] : new String[] { value };
	}

	@Override
	public String toString() {
		return name + '=' + getStringValue();
	}
}
