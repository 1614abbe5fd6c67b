/* Part of the stand-in for the platform plug-in (not available here): keeps the discovery path entries of AToolDiscoveryManager and ProductDiscoveryManager in its instance preferences, as the IDE does. */
package com.ti.common.project.core.internal;

import java.io.File;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;

/**
 * Discovery path entries kept in the platform plug-in's instance preferences (in the workspace), one preference a
 * list, its entries separated by the path separator.
 */
public final class DiscoveryPathPreferences {

	private DiscoveryPathPreferences() {
	}

	/** @return the entries that the preference lists */
	public static Set<IPath> read(String key) {
		return Arrays.stream(InstanceScope.INSTANCE.getNode(CommonProjectCorePlugin.PLUGIN_ID).get(key, "").split(File.pathSeparator)) //$NON-NLS-1$
				.filter(entry -> !entry.isEmpty()).map(Path::fromPortableString).collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/** Sets the preference to the entries and flushes the preferences. */
	public static void write(String key, Set<IPath> entries) {
		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(CommonProjectCorePlugin.PLUGIN_ID);
		preferences.put(key, entries.stream().map(IPath::toPortableString).collect(Collectors.joining(File.pathSeparator)));
		try {
			preferences.flush();
		} catch (BackingStoreException x) {
			CommonProjectCorePlugin.log(x);
		}
	}
}
