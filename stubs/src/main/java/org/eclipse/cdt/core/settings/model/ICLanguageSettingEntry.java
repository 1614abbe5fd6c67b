/* Stand-in for Eclipse CDT's ICLanguageSettingEntry (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.settings.model;

public interface ICLanguageSettingEntry {
	int INCLUDE_PATH = 1;
	int MACRO = 1 << 2;

	int BUILTIN = 1;
	int READONLY = 1 << 1;
	int LOCAL = 1 << 2;
	int VALUE_WORKSPACE_PATH = 1 << 3;
	int RESOLVED = 1 << 4;

	int getKind();

	String getName();

	String getValue();

	int getFlags();
}
