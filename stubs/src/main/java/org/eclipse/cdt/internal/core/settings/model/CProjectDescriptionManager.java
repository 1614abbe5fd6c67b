/* Stand-in for Eclipse CDT's CProjectDescriptionManager (not available here): one description per project, held in memory. */
package org.eclipse.cdt.internal.core.settings.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

public class CProjectDescriptionManager implements ICProjectDescriptionManager {
	private static final CProjectDescriptionManager fInstance = new CProjectDescriptionManager();

	private static final Map<IProject, ICProjectDescription> fDescriptions = new ConcurrentHashMap<>();

	public static CProjectDescriptionManager getInstance() {
		return fInstance;
	}

	private CProjectDescriptionManager() {
	}

	@Override
	public ICProjectDescription getProjectDescription(IProject project) {
		return getProjectDescription(project, true);
	}

	@Override
	public ICProjectDescription getProjectDescription(IProject project, boolean write) {
		return project == null ? null : fDescriptions.get(project);
	}

	@Override
	public ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists) {
		ICProjectDescription existing = loadIfExists ? fDescriptions.get(project) : null;
		return existing != null ? existing : new CProjectDescription(project);
	}

	@Override
	public void setProjectDescription(IProject project, ICProjectDescription des) {
		setProjectDescription(project, des, 0, null);
	}

	@Override
	public void setProjectDescription(IProject project, ICProjectDescription des, int flags,
			IProgressMonitor monitor) {
		if (des == null)
			fDescriptions.remove(project);
		else
			fDescriptions.put(project, des);
	}
}
