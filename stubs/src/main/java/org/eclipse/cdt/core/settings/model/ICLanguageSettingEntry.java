/* Stand-in for Eclipse CDT's ICLanguageSettingEntry (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.settings.model;

public interface ICLanguageSettingEntry {
	int INCLUDE_PATH = 1;
	int MACRO = 1 << 2;

	int BUILTIN = 1;
	int RESOLVED = 1 << 4;

	int getKind();

	String getName();

	String getValue();

	int getFlags();
}
