/* Stand-in for the platform plug-in's ProjectStateMonitor (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Keeps the registered project state listeners and the set of loaded projects, and forwards project
 * events to the listeners in registration order. A listener that fails is logged and the others still
 * run.
 */
public class ProjectStateMonitor {

	public static final ProjectStateMonitor INSTANCE = new ProjectStateMonitor();

	private final List<AProjectStateAdapter> listeners = new CopyOnWriteArrayList<AProjectStateAdapter>();

	private final Set<IProject> loadedProjects = Collections.synchronizedSet(new LinkedHashSet<IProject>());

	private ProjectStateMonitor() {
	}

	public void addListener(AProjectStateAdapter listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(AProjectStateAdapter listener) {
		listeners.remove(listener);
	}

	/** @return whether the project is open and its load event has been sent */
	public boolean isLoaded(IProject project) {
		return project != null && project.isOpen() && loadedProjects.contains(project);
	}

	/**
	 * Loads the project if needed, waiting up to <code>timeoutMillis</code> for it to become open.
	 *
	 * @return whether the project is loaded
	 */
	public boolean ensureIsLoaded(IProject project, long timeoutMillis) {
		if (project == null) {
			return false;
		}
		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (!project.isOpen() && System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		if (!project.isOpen()) {
			return false;
		}
		if (!isLoaded(project)) {
			projectLoaded(project);
		}
		return isLoaded(project);
	}

	/** Marks the project loaded and sends the load event. */
	public void projectLoaded(IProject project) {
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(project);
		loadedProjects.add(project);
		if (description != null) {
			for (AProjectStateAdapter listener : listeners) {
				try {
					listener.onProjectLoaded(description);
				} catch (CoreException | RuntimeException x) {
					log(x);
				}
			}
		}
	}

	/** Marks the project unloaded and sends the unload event. */
	public void projectUnloaded(IProject project) {
		loadedProjects.remove(project);
		for (AProjectStateAdapter listener : listeners) {
			try {
				listener.onProjectUnloaded(project);
			} catch (CoreException | RuntimeException x) {
				log(x);
			}
		}
	}

	/** Tells the listeners that the configuration of the project was modified. */
	public void updateProjectCoreModel(IProject project, IConfiguration configuration) {
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(project);
		if (description == null || configuration == null) {
			return;
		}
		ICConfigurationDescription cd = description.getConfigurationById(configuration.getId());
		if (cd == null) {
			return;
		}
		for (AProjectStateAdapter listener : listeners) {
			try {
				listener.onConfigurationModified(description, cd);
			} catch (CoreException | RuntimeException x) {
				log(x);
			}
		}
	}

	/** Rebuilds the whole model of the project: unload, then load again. */
	public static void updateProjectCoreModel_fullAndSlow(IProject project) {
		INSTANCE.projectUnloaded(project);
		INSTANCE.projectLoaded(project);
	}

	/**
	 * Called before the configurations are built: interceptors get the whole request, then every listener
	 * gets the pre-build event of each affected project.
	 */
	public void interceptBuildEvent(List<IBuildConfiguration> configurations, int buildKind,
			IProgressMonitor monitor) throws CoreException {
		Set<IProject> projects = new LinkedHashSet<IProject>();
		for (IBuildConfiguration bc : configurations) {
			projects.add(bc.getProject());
		}
		List<AProjectStateAdapter> snapshot = new ArrayList<AProjectStateAdapter>(listeners);
		for (AProjectStateAdapter listener : snapshot) {
			if (listener instanceof IProjectEventInterceptor) {
				((IProjectEventInterceptor) listener).onProjectBuildIntercepted(configurations, projects, buildKind);
			}
		}
		for (IProject project : projects) {
			if (monitor != null && monitor.isCanceled()) {
				return;
			}
			ICProjectDescription description = CoreModel.getDefault().getProjectDescription(project);
			if (description == null) {
				continue;
			}
			for (AProjectStateAdapter listener : snapshot) {
				listener.onProjectBuild_Pre(description, buildKind);
			}
		}
	}

	private static void log(Throwable x) {
		Platform.getLog(ProjectStateMonitor.class).log(new Status(IStatus.ERROR,
				"com.ti.common.project.core", x.getMessage() == null ? x.toString() : x.getMessage(), x)); //$NON-NLS-1$
	}
}
