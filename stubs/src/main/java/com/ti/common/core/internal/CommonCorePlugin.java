/* Stand-in for the common core plug-in's activator (not available here): only the members this plug-in uses. */
package com.ti.common.core.internal;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.core.runtime.content.IContentTypeManager;

/**
 * Helpers of the common core plug-in.
 * <p>
 * System property read here: {@code ccs.testMode} ("true" while automated tests run).
 */
public final class CommonCorePlugin {

	/**
	 * File extensions of the content types this plug-in asks about, used when the platform's
	 * content type registry does not know the content type (e.g. when its contributing plug-in is
	 * not installed, or outside a running platform).
	 */
	private static final Map<String, Set<String>> FALLBACK_EXTENSIONS = new HashMap<String, Set<String>>();
	static {
		fallback("org.eclipse.cdt.core.cSource", "c"); //$NON-NLS-1$ //$NON-NLS-2$
		fallback("org.eclipse.cdt.core.cxxSource", "cpp", "cxx", "cc", "c++"); //$NON-NLS-1$
		fallback("org.eclipse.cdt.core.asmSource", "s", "asm", "sa"); //$NON-NLS-1$
		fallback("org.eclipse.cdt.managedbuilder.core.compiledObjectFile", "obj", "o"); //$NON-NLS-1$
		fallback("com.ti.common.core.linkerCommandFile", "cmd", "lds"); //$NON-NLS-1$
		fallback("com.ti.common.core.commandOptionFile", "opt"); //$NON-NLS-1$ //$NON-NLS-2$
		fallback("com.ti.common.core.sysConfigScript", "syscfg"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static void fallback(String contentTypeId, String... extensions) {
		FALLBACK_EXTENSIONS.put(contentTypeId, new HashSet<String>(Arrays.asList(extensions)));
	}

	private CommonCorePlugin() {
	}

	/** @return <code>true</code> while automated tests run (system property {@code ccs.testMode}). */
	public static boolean inTestMode() {
		return Boolean.getBoolean("ccs.testMode"); //$NON-NLS-1$
	}

	/**
	 * Tells whether a file with the given name is of the given content type (or a kind of it).
	 * The platform's content type registry is asked first; content types it does not know are
	 * matched by file extension.
	 */
	public static boolean isFileOfContentType(String fileName, String contentTypeId) {
		if (fileName == null || contentTypeId == null) {
			return false;
		}
		IContentTypeManager manager = Platform.getContentTypeManager();
		IContentType contentType = (manager != null) ? manager.getContentType(contentTypeId) : null;
		if (contentType != null) {
			for (IContentType ct : manager.findContentTypesFor(fileName)) {
				if (ct.isKindOf(contentType)) {
					return true;
				}
			}
			return false;
		}
		Set<String> extensions = FALLBACK_EXTENSIONS.get(contentTypeId);
		int dot = fileName.lastIndexOf('.');
		return extensions != null && dot >= 0
				&& extensions.contains(fileName.substring(dot + 1).toLowerCase(Locale.ENGLISH));
	}
}
