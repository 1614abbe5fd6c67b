/* Stand-in for Eclipse CDT's IBuildObject (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IBuildObject {
	String getId();

	String getName();

	String getBaseId();
}
