/* Stand-in for Eclipse CDT's ProblemMarkerInfo (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

/** The data of one problem found in build output. */
public class ProblemMarkerInfo {
	public IResource file;
	public int lineNumber;
	public String description;
	public int severity;
	public String variableName;
	public IPath externalPath;

	public ProblemMarkerInfo(IResource file, int lineNumber, String description, int severity, String variableName,
			IPath externalPath) {
		this.file = file;
		this.lineNumber = lineNumber;
		this.description = description;
		this.severity = severity;
		this.variableName = variableName;
		this.externalPath = externalPath;
	}
}
