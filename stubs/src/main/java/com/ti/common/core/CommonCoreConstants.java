/* Stand-in for the platform's common constants (not available here): only the members this plug-in uses. */
package com.ti.common.core;

import java.net.URI;

/**
 * Constants shared by the common core plug-ins.
 */
public interface CommonCoreConstants {
	/** The empty URI; a placeholder where no file location is known. */
	URI EMPTY_URI = URI.create(""); //$NON-NLS-1$
}
