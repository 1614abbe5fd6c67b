/* Stand-in for Eclipse CDT's LanguageSettingsStorage (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.language.settings.providers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.lang.ref.WeakReference;

public class LanguageSettingsStorage {
	private static final Map<List<?>, WeakReference<List<?>>> listPool = new WeakHashMap<>();

	/**
	 * An unmodifiable list equal to {@code list}, shared with earlier callers that passed an
	 * equal list.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> getPooledList(List<T> list) {
		if (list == null)
			return null;
		synchronized (listPool) {
			WeakReference<List<?>> ref = listPool.get(list);
			List<?> pooled = ref == null ? null : ref.get();
			if (pooled == null) {
				pooled = Collections.unmodifiableList(new ArrayList<>(list));
				listPool.put(pooled, new WeakReference<>(pooled));
			}
			return (List<T>) pooled;
		}
	}
}
