/* Stand-in for Eclipse CDT's IManagedOutputNameProvider (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.runtime.IPath;

public interface IManagedOutputNameProvider {
	IPath[] getOutputNames(ITool tool, IPath[] primaryInputNames);
}
