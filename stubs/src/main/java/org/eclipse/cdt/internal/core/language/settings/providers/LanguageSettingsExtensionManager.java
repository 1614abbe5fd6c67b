/* Stand-in for Eclipse CDT's LanguageSettingsExtensionManager (not available here): the language settings providers contributed at CDT's extension point. */
package org.eclipse.cdt.internal.core.language.settings.providers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.language.settings.providers.ILanguageSettingsProvider;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Creates one instance of each provider contributed at {@value #PROVIDER_EXTENSION_POINT_ID} (element
 * {@code provider}, attributes {@code id}, {@code name}, {@code class}), the first time they are asked for; CDT's
 * core does so at its start. A provider that cannot be created is logged and left out.
 */
public class LanguageSettingsExtensionManager {
	public static final String PROVIDER_EXTENSION_POINT_ID = "org.eclipse.cdt.core.LanguageSettingsProvider"; //$NON-NLS-1$

	private static Map<String, ILanguageSettingsProvider> fExtensionProviders;

	/** Creates the contributed providers, once. */
	public static synchronized void loadProviderExtensions() {
		if (fExtensionProviders != null)
			return;
		fExtensionProviders = new LinkedHashMap<>();
		if (Platform.getExtensionRegistry() == null)
			return;
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor(PROVIDER_EXTENSION_POINT_ID)) {
			if (!"provider".equals(element.getName())) //$NON-NLS-1$
				continue;
			String id = element.getAttribute("id"); //$NON-NLS-1$
			try {
				Object provider = element.createExecutableExtension("class"); //$NON-NLS-1$
				if (provider instanceof ILanguageSettingsProvider) {
					ILanguageSettingsProvider p = (ILanguageSettingsProvider) provider;
					fExtensionProviders.putIfAbsent(id != null ? id : p.getId(), p);
				}
			} catch (CoreException | RuntimeException | LinkageError x) {
				Platform.getLog(LanguageSettingsExtensionManager.class).log(new Status(IStatus.ERROR,
						CCorePlugin.PLUGIN_ID, "Language settings provider " + id + " not created", x)); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}

	/** @return the contributed providers, in the order of their contributions */
	public static synchronized List<ILanguageSettingsProvider> getExtensionProviders() {
		loadProviderExtensions();
		return new ArrayList<>(fExtensionProviders.values());
	}
}
