/* Stand-in for Eclipse CDT's CDataUtil (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.settings.model.util;

import org.eclipse.cdt.core.settings.model.ICStorageElement;

public class CDataUtil {
	public static void setInteger(ICStorageElement el, String attr, int value) {
		el.setAttribute(attr, Integer.toString(value));
	}

	/** The attribute as an int, or {@code defaultValue} when absent or not a number. */
	public static int getInteger(ICStorageElement el, String attr, int defaultValue) {
		String value = el.getAttribute(attr);
		if (value != null) {
			try {
				return Integer.parseInt(value);
			} catch (NumberFormatException e) {
				// fall through to the default
			}
		}
		return defaultValue;
	}
}
