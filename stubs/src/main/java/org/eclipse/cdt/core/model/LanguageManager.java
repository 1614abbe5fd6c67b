/* Stand-in for Eclipse CDT's LanguageManager (not available here): only what this plug-in reaches. */
package org.eclipse.cdt.core.model;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IProject;

public class LanguageManager {
	private static LanguageManager fInstance;

	/**
	 * Per-project language configuration cache; this plug-in evicts entries by reflection on
	 * this field name.
	 */
	private final Map<IProject, Object> fLanguageConfigurationCache = new HashMap<>();

	public static synchronized LanguageManager getInstance() {
		if (fInstance == null)
			fInstance = new LanguageManager();
		return fInstance;
	}

}
