/* Stand-in for Eclipse CDT's ICDescriptor (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core;

import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.core.runtime.CoreException;

/** The C project data of a project: extension references and named storage elements. */
public interface ICDescriptor {
	/** Adds a reference to extension {@code id} of extension point {@code extensionPointID}. */
	void create(String extensionPointID, String id) throws CoreException;

	/** Removes all references to extensions of that extension point. */
	void remove(String extensionPointID) throws CoreException;

	/** The project storage element of that id, created when missing. */
	ICStorageElement getProjectStorageElement(String id) throws CoreException;

	void saveProjectData() throws CoreException;
}
