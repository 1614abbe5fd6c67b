/* Stand-in for Eclipse CDT's CConfigBasedDescriptor (not available here): descriptor data kept in the project's C description. */
package org.eclipse.cdt.internal.core;

import org.eclipse.cdt.core.ICDescriptor;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescription;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescriptionManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Extension references are "extension" children (attributes point, id) of the project's
 * settings storage; project storage elements are storage elements of the project description,
 * which is created when the project has none.
 */
public class CDescriptor implements ICDescriptor {
	private static final String EXTENSION = "extension"; //$NON-NLS-1$
	private static final String POINT = "point"; //$NON-NLS-1$
	private static final String ID = "id"; //$NON-NLS-1$

	private final IProject fProject;

	public CDescriptor(IProject project) {
		fProject = project;
	}

	private ICProjectDescription description() throws CoreException {
		CProjectDescriptionManager manager = CProjectDescriptionManager.getInstance();
		ICProjectDescription des = manager.getProjectDescription(fProject);
		if (des == null) {
			des = manager.createProjectDescription(fProject, false);
			manager.setProjectDescription(fProject, des);
		}
		return des;
	}

	private ICStorageElement settings() throws CoreException {
		return description().getStorage(CProjectDescription.SETTINGS_STORAGE_ID, true);
	}

	@Override
	public synchronized void create(String extensionPointID, String id) throws CoreException {
		ICStorageElement el = settings().createChild(EXTENSION);
		el.setAttribute(POINT, extensionPointID);
		el.setAttribute(ID, id);
	}

	@Override
	public synchronized void remove(String extensionPointID) throws CoreException {
		ICStorageElement settings = settings();
		for (ICStorageElement child : settings.getChildren())
			if (EXTENSION.equals(child.getName()) && extensionPointID.equals(child.getAttribute(POINT)))
				settings.removeChild(child);
	}

	@Override
	public synchronized ICStorageElement getProjectStorageElement(String id) throws CoreException {
		return description().getStorage(id, true);
	}

	@Override
	public synchronized void saveProjectData() throws CoreException {
		CProjectDescriptionManager.getInstance().setProjectDescription(fProject, description());
	}
}
