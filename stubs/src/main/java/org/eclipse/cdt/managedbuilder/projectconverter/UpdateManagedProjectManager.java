/* Stand-in for Eclipse CDT's UpdateManagedProjectManager (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.projectconverter;

import org.eclipse.ui.dialogs.IOverwriteQuery;

public class UpdateManagedProjectManager {
	private static IOverwriteQuery updateProjectQuery;

	/** Sets the query asked before an old project is converted; null to ask nobody. */
	public static synchronized void setUpdateProjectQuery(IOverwriteQuery query) {
		updateProjectQuery = query;
	}

	public static synchronized IOverwriteQuery getUpdateProjectQuery() {
		return updateProjectQuery;
	}
}
