/* Stand-in for Eclipse CDT's LanguageSettingsManager (not available here): a configuration's providers and the entries they give. */
package org.eclipse.cdt.core.language.settings.providers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICLanguageSettingEntry;
import org.eclipse.cdt.internal.core.language.settings.providers.LanguageSettingsExtensionManager;
import org.eclipse.core.resources.IResource;

public class LanguageSettingsManager {

	/**
	 * The providers of a configuration. In CDT a configuration keeps the list its tool chain names; here every
	 * configuration uses all contributed providers, in the order of their contributions.
	 */
	public static List<ILanguageSettingsProvider> getLanguageSettingsProviders(ICConfigurationDescription cfgDescription) {
		return LanguageSettingsExtensionManager.getExtensionProviders();
	}

	/**
	 * The entries of a provider for the resource; when it has none for the resource (null), those of the nearest
	 * parent folder, then of the configuration (null resource).
	 */
	public static List<ICLanguageSettingEntry> getSettingEntriesUpResourceTree(ILanguageSettingsProvider provider,
			ICConfigurationDescription cfgDescription, IResource rc, String languageId) {
		for (IResource r = rc; r != null; r = r.getParent()) {
			List<ICLanguageSettingEntry> entries = provider.getSettingEntries(cfgDescription, r, languageId);
			if (entries != null)
				return entries;
			if (r.getType() == IResource.PROJECT)
				break;
		}
		List<ICLanguageSettingEntry> entries = provider.getSettingEntries(cfgDescription, null, languageId);
		return entries != null ? entries : new ArrayList<>();
	}

	/**
	 * The entries of the given kind that the configuration's providers give for the resource and language, in
	 * provider order; of entries with the same name only the first counts.
	 */
	public static List<ICLanguageSettingEntry> getSettingEntriesByKind(ICConfigurationDescription cfgDescription,
			IResource rc, String languageId, int kind) {
		List<ICLanguageSettingEntry> result = new ArrayList<>();
		Set<String> added = new HashSet<>();
		for (ILanguageSettingsProvider provider : getLanguageSettingsProviders(cfgDescription)) {
			for (ICLanguageSettingEntry entry : getSettingEntriesUpResourceTree(provider, cfgDescription, rc, languageId)) {
				if (entry != null && entry.getKind() == kind && added.add(entry.getName()))
					result.add(entry);
			}
		}
		return result;
	}
}
