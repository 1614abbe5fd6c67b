/* Stand-in for Eclipse CDT's ICElement (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.model;

import org.eclipse.core.runtime.IAdaptable;

public interface ICElement extends IAdaptable {
	/** The C project this element belongs to. */
	ICProject getCProject();
}
