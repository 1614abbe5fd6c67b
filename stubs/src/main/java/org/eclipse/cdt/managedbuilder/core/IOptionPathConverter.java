/* Stand-in for Eclipse CDT's IOptionPathConverter (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.IPath;

public interface IOptionPathConverter {
	IPath convertToPlatformLocation(String toolSpecificPath, IOption option, ITool tool);
}
