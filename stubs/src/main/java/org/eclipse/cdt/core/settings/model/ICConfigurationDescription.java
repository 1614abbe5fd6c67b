/* Stand-in for Eclipse CDT's ICConfigurationDescription (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.settings.model;

import java.util.Map;

public interface ICConfigurationDescription {
	String getId();

	String getName();

	ICProjectDescription getProjectDescription();

	boolean isReadOnly();

	/** Referenced project name to referenced configuration id (empty id: the active one); a copy. */
	Map<String, String> getReferenceInfo();

	void setReferenceInfo(Map<String, String> refs);
}
