/* Stand-in for Eclipse CDT's IMarkerGenerator (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core;

import org.eclipse.core.resources.IResource;

public interface IMarkerGenerator {
	int SEVERITY_INFO = 0;
	int SEVERITY_WARNING = 1;
	int SEVERITY_ERROR_RESOURCE = 2;
	int SEVERITY_ERROR_BUILD = 3;

	void addMarker(IResource file, int lineNumber, String errorDesc, int severity, String errorVar);

	void addMarker(ProblemMarkerInfo problemMarkerInfo);
}
