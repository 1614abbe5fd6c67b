/* Stand-in for Eclipse CDT's CProjectDescriptionManager (not available here): one description per project, held in
 * memory and kept in the project's .cproject file (section "description"), read back on first use. */
package org.eclipse.cdt.internal.core.settings.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class CProjectDescriptionManager implements ICProjectDescriptionManager {
	private static final CProjectDescriptionManager fInstance = new CProjectDescriptionManager();

	private static final Map<IProject, ICProjectDescription> fDescriptions = new ConcurrentHashMap<>();

	public static CProjectDescriptionManager getInstance() {
		return fInstance;
	}

	private static final String SECTION = "description"; //$NON-NLS-1$

	static {
		CProjectFile.register(SECTION, new CProjectFile.Section() {
			@Override
			public boolean write(IProject project, org.w3c.dom.Element section) {
				ICProjectDescription des = fDescriptions.get(project);
				if (!(des instanceof CProjectDescription))
					return false;
				((CProjectDescription) des).serialize(section);
				return true;
			}

			@Override
			public void forget(IProject project) {
				fDescriptions.remove(project);
				fAppliedReferences.remove(project);
			}
		});
	}

	private CProjectDescriptionManager() {
	}

	@Override
	public ICProjectDescription getProjectDescription(IProject project) {
		return getProjectDescription(project, true);
	}

	@Override
	public ICProjectDescription getProjectDescription(IProject project, boolean write) {
		return project == null ? null : load(project);
	}

	/** The description in memory, else the one the project's file holds (kept in memory from then on). */
	private static synchronized ICProjectDescription load(IProject project) {
		ICProjectDescription des = fDescriptions.get(project);
		if (des == null) {
			org.w3c.dom.Element section = CProjectFile.readSection(project, SECTION);
			if (section != null) {
				des = CProjectDescription.load(project, section);
				fDescriptions.put(project, des);
			}
		}
		return des;
	}

	@Override
	public ICProjectDescription createProjectDescription(IProject project, boolean loadIfExists) {
		ICProjectDescription existing = loadIfExists ? load(project) : null;
		return existing != null ? existing : new CProjectDescription(project);
	}

	@Override
	public void setProjectDescription(IProject project, ICProjectDescription des) throws CoreException {
		setProjectDescription(project, des, 0, null);
	}

	@Override
	public void setProjectDescription(IProject project, ICProjectDescription des, int flags,
			IProgressMonitor monitor) throws CoreException {
		if (des == null)
			fDescriptions.remove(project);
		else
			fDescriptions.put(project, des);
		if (des != null && (flags & SET_NO_SERIALIZE) == 0)
			CProjectFile.save(project);
		if (des != null)
			updateProjectReferences(project, des);
	}

	/** Per project, the referenced project names last taken into its platform references. */
	private static final Map<IProject, Set<String>> fAppliedReferences = new ConcurrentHashMap<>();

	/**
	 * As CDT does when a description is set: the project's platform references (its .project file) take in the
	 * projects that any configuration references, and drop those taken in earlier that none references any more.
	 */
	private static void updateProjectReferences(IProject project, ICProjectDescription des) throws CoreException {
		if (!project.isAccessible())
			return;
		Set<String> names = new LinkedHashSet<>();
		for (ICConfigurationDescription cfg : des.getConfigurations())
			names.addAll(cfg.getReferenceInfo().keySet());
		Set<String> removed = new LinkedHashSet<>(fAppliedReferences.getOrDefault(project, Collections.emptySet()));
		removed.removeAll(names);
		fAppliedReferences.put(project, names);

		IProjectDescription pd = project.getDescription();
		Set<IProject> references = new LinkedHashSet<>(Arrays.asList(pd.getReferencedProjects()));
		IWorkspaceRoot root = project.getWorkspace().getRoot();
		boolean changed = false;
		for (String name : names)
			changed |= references.add(root.getProject(name));
		for (String name : removed)
			changed |= references.remove(root.getProject(name));
		if (changed) {
			pd.setReferencedProjects(references.toArray(new IProject[0]));
			project.setDescription(pd, IResource.AVOID_NATURE_CONFIG | IResource.KEEP_HISTORY, null);
		}
	}
}
