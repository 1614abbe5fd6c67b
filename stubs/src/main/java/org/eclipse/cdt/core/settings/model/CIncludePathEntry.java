/* Stand-in for Eclipse CDT's CIncludePathEntry (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.settings.model;

import org.eclipse.core.runtime.IPath;

public final class CIncludePathEntry extends ACSettingEntry {
	public CIncludePathEntry(IPath location, int flags) {
		super(location.toString(), flags);
	}

	public CIncludePathEntry(String name, int flags) {
		super(name, flags);
	}

	@Override
	public int getKind() {
		return INCLUDE_PATH;
	}

	@Override
	public String getValue() {
		return getName();
	}
}
