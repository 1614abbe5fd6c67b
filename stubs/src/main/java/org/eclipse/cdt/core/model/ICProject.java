/* Stand-in for Eclipse CDT's ICProject (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.model;

import org.eclipse.core.resources.IProject;

public interface ICProject extends ICElement {
	IProject getProject();
}
