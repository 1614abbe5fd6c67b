/* Stand-in for Eclipse CDT's ILanguageSettingsProvider (not available here): only the members this plug-in implements. */
package org.eclipse.cdt.core.language.settings.providers;

import java.util.List;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.core.resources.IResource;

public interface ILanguageSettingsProvider {
	String getId();

	String getName();

	/** The entries for that configuration, resource and language, or null when none are provided. */
	List<ICLanguageSettingEntry> getSettingEntries(ICConfigurationDescription cfgDescription, IResource rc,
			String languageId);
}
