/* Stand-in for the platform plug-in's ProjectStateMonitor (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Keeps the registered project state listeners and the set of loaded projects, and forwards project
 * events to the listeners in registration order. A listener that fails is logged and the others still
 * run.
 * <p>
 * Besides the listeners added in code, the listeners contributed to the extension point
 * <code>com.ti.common.project.core.projectStateListeners</code> (elements with a <code>class</code>
 * attribute) are registered on first use. Once {@link #start() started}, the monitor follows the
 * workspace: a C project that is added or opened is loaded (with the created or imported event first or
 * last: created when its C description is being created, imported when it came with its metadata),
 * closing or deleting unloads it, resources added to or removed from a loaded project are reported, a
 * changed <code>.cproject</code> whose active configuration differs reports the change, and the
 * workspace's pre- and post-build notifications send the build events of the projects built (the
 * projects of {@link #interceptBuildEvent} when the build was announced there, else the built project,
 * or all loaded projects for a workspace build). Events of resource changes are sent by a job of the
 * family {@link #FAMILY} once the change has been made (the workspace is locked while it notifies).
 */
public class ProjectStateMonitor {

	public static final ProjectStateMonitor INSTANCE = new ProjectStateMonitor();

	/** Family of the job that sends the events of resource changes; join it to wait for them. */
	public static final Object FAMILY = ProjectStateMonitor.class;

	private static final String PLUGIN_ID = "com.ti.common.project.core"; //$NON-NLS-1$
	private static final String EXTENSION_POINT = "projectStateListeners"; //$NON-NLS-1$

	private final List<AProjectStateAdapter> listeners = new CopyOnWriteArrayList<AProjectStateAdapter>();

	private boolean contributionsRead;
	private boolean started;

	/** Per loaded project, the id of the active configuration last seen. */
	private final Map<IProject, String> activeConfigurationIds = Collections.synchronizedMap(new HashMap<IProject, String>());

	/** The projects whose pre-build event was sent for the running build, with the build kind. */
	private final Map<IProject, Integer> building = new LinkedHashMap<IProject, Integer>();

	/** Work that follows resource changes, done by {@link #dispatcher} after the change notification. */
	private final LinkedList<Runnable> pending = new LinkedList<Runnable>();

	private final WorkspaceJob dispatcher = new WorkspaceJob("Project state events") { //$NON-NLS-1$
		@Override
		public IStatus runInWorkspace(IProgressMonitor monitor) {
			for (Runnable task = nextTask(); task != null; task = nextTask()) {
				try {
					task.run();
				} catch (RuntimeException x) {
					log(x);
				}
			}
			return Status.OK_STATUS;
		}

		@Override
		public boolean belongsTo(Object family) {
			return family == FAMILY;
		}
	};

	private final Set<IProject> loadedProjects = Collections.synchronizedSet(new LinkedHashSet<IProject>());

	private ProjectStateMonitor() {
	}

	/**
	 * Starts following the workspace (once): its resource and build notifications drive the events from
	 * now on, and the projects open already are loaded.
	 */
	public synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		dispatcher.setSystem(true);
		dispatcher.setRule(workspace.getRoot());
		workspace.addResourceChangeListener(new IResourceChangeListener() {
			@Override
			public void resourceChanged(IResourceChangeEvent event) {
				handle(event);
			}
		}, IResourceChangeEvent.POST_CHANGE | IResourceChangeEvent.PRE_CLOSE | IResourceChangeEvent.PRE_DELETE
				| IResourceChangeEvent.PRE_BUILD | IResourceChangeEvent.POST_BUILD);
		for (final IProject project : workspace.getRoot().getProjects()) {
			if (project.isOpen()) {
				enqueue(() -> projectAppeared(project, false));
			}
		}
	}

	/** The listeners, with those of the registry read on first use. */
	private List<AProjectStateAdapter> listeners() {
		synchronized (this) {
			if (!contributionsRead) {
				contributionsRead = true;
				IExtensionRegistry registry = Platform.getExtensionRegistry();
				IConfigurationElement[] elements = registry == null ? new IConfigurationElement[0]
						: registry.getConfigurationElementsFor(PLUGIN_ID, EXTENSION_POINT);
				for (IConfigurationElement e : elements) {
					try {
						Object listener = e.createExecutableExtension("class"); //$NON-NLS-1$
						if (listener instanceof AProjectStateAdapter) {
							addListener((AProjectStateAdapter) listener);
						}
					} catch (CoreException x) {
						log(x);
					}
				}
			}
		}
		return new ArrayList<AProjectStateAdapter>(listeners);
	}

	public void addListener(AProjectStateAdapter listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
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
			activeConfigurationIds.put(project, idOf(description.getActiveConfiguration()));
			for (AProjectStateAdapter listener : listeners()) {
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
		activeConfigurationIds.remove(project);
		for (AProjectStateAdapter listener : listeners()) {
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
		for (AProjectStateAdapter listener : listeners()) {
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
		List<AProjectStateAdapter> snapshot = listeners();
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
			synchronized (building) {
				building.put(project, buildKind);
			}
			for (AProjectStateAdapter listener : snapshot) {
				listener.onProjectBuild_Pre(description, buildKind);
			}
		}
	}

	// ---- workspace notifications ----

	private void handle(IResourceChangeEvent event) {
		switch (event.getType()) {
		case IResourceChangeEvent.PRE_CLOSE:
		case IResourceChangeEvent.PRE_DELETE:
			if (event.getResource() instanceof IProject && loadedProjects.contains(event.getResource())) {
				projectUnloaded((IProject) event.getResource());
			}
			break;
		case IResourceChangeEvent.PRE_BUILD:
			buildStarting(event);
			break;
		case IResourceChangeEvent.POST_BUILD:
			buildFinished();
			break;
		case IResourceChangeEvent.POST_CHANGE:
			if (event.getDelta() != null) {
				for (IResourceDelta projectDelta : event.getDelta().getAffectedChildren()) {
					changed(projectDelta, event);
				}
			}
			break;
		default:
			break;
		}
	}

	/** Notes what changed in one project; the events follow once the change has been made. */
	private void changed(IResourceDelta projectDelta, final IResourceChangeEvent event) {
		final IProject project = (IProject) projectDelta.getResource();
		if (projectDelta.getKind() == IResourceDelta.ADDED) {
			// a project moved here (renamed) comes with its state: it is loaded, not imported
			final boolean isNew = (projectDelta.getFlags() & IResourceDelta.MOVED_FROM) == 0;
			enqueue(() -> projectAppeared(project, isNew));
			return;
		}
		if (projectDelta.getKind() != IResourceDelta.CHANGED || !project.isOpen()) {
			return;
		}
		if ((projectDelta.getFlags() & IResourceDelta.OPEN) != 0) {
			enqueue(() -> projectAppeared(project, false));
			return;
		}
		final List<IResourceDelta> added = new ArrayList<IResourceDelta>();
		final List<IResourceDelta> removed = new ArrayList<IResourceDelta>();
		final boolean[] metadataChanged = new boolean[1];
		try {
			projectDelta.accept(delta -> {
				IResource resource = delta.getResource();
				if (resource == project) {
					return true;
				}
				if (resource.getParent() == project && ".cproject".equals(resource.getName())) { //$NON-NLS-1$
					metadataChanged[0] = true;
				}
				if (delta.getKind() == IResourceDelta.ADDED) {
					added.add(delta);
				} else if (delta.getKind() == IResourceDelta.REMOVED) {
					removed.add(delta);
				}
				return true;
			});
		} catch (CoreException x) {
			log(x);
		}
		if (added.isEmpty() && removed.isEmpty() && !metadataChanged[0]) {
			return;
		}
		enqueue(() -> {
			if (!isLoaded(project)) {
				// e.g. a project that has just become a C project
				if (metadataChanged[0]) {
					projectAppeared(project, false);
				}
				return;
			}
			for (IResourceDelta delta : removed) {
				IPath movedTo = (delta.getFlags() & IResourceDelta.MOVED_TO) != 0 ? delta.getMovedToPath() : null;
				for (AProjectStateAdapter listener : listeners()) {
					try {
						listener.onResourceRemoved(delta.getResource(), movedTo, project, event);
					} catch (CoreException | RuntimeException x) {
						log(x);
					}
				}
			}
			for (IResourceDelta delta : added) {
				for (AProjectStateAdapter listener : listeners()) {
					try {
						listener.onResourceAdded(delta.getResource(), project, event);
					} catch (CoreException | RuntimeException x) {
						log(x);
					}
				}
			}
			if (metadataChanged[0]) {
				checkActiveConfiguration(project);
			}
		});
	}

	/**
	 * A project added or opened: a C project is loaded; one whose C description is being created gets the
	 * created event first, one added with its metadata (imported) gets the import interceptors first and the
	 * imported event last.
	 */
	private void projectAppeared(IProject project, boolean isNew) {
		if (!project.isOpen() || isLoaded(project)) {
			return;
		}
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(project);
		if (description == null) {
			return;
		}
		if (description.isCdtProjectCreating()) {
			for (AProjectStateAdapter listener : listeners()) {
				try {
					listener.onProjectCreated(description);
				} catch (CoreException | RuntimeException x) {
					log(x);
				}
			}
			description.setCdtProjectCreated();
			projectLoaded(project);
			return;
		}
		if (!isNew) {
			projectLoaded(project);
			return;
		}
		for (AProjectStateAdapter listener : listeners()) {
			if (listener instanceof IProjectEventInterceptor) {
				try {
					Set<String> errors = ((IProjectEventInterceptor) listener).onProjectImportIntercepted(project);
					if (errors != null) {
						for (String error : errors) {
							log(new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, project.getName() + ": " + error))); //$NON-NLS-1$
						}
					}
				} catch (CoreException | RuntimeException x) {
					log(x);
				}
			}
		}
		projectLoaded(project);
		for (AProjectStateAdapter listener : listeners()) {
			try {
				listener.onProjectImported(description);
			} catch (CoreException | RuntimeException x) {
				log(x);
			}
		}
	}

	/** Sends the active configuration change when the project's active configuration is not the one last seen. */
	private void checkActiveConfiguration(IProject project) {
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(project);
		if (description == null) {
			return;
		}
		ICConfigurationDescription active = description.getActiveConfiguration();
		String previousId = activeConfigurationIds.put(project, idOf(active));
		if (Objects.equals(previousId, idOf(active))) {
			return;
		}
		ICConfigurationDescription previous = previousId == null ? null : description.getConfigurationById(previousId);
		for (AProjectStateAdapter listener : listeners()) {
			try {
				listener.onActiveConfigurationChanged(description, active, previous);
			} catch (CoreException | RuntimeException x) {
				log(x);
			}
		}
	}

	/**
	 * The workspace is about to build: the projects announced by {@link #interceptBuildEvent} have had their
	 * pre-build event; else the pre-build event goes to the project built, or to every loaded project.
	 */
	private void buildStarting(IResourceChangeEvent event) {
		List<IProject> projects = new ArrayList<IProject>();
		synchronized (building) {
			if (event.getSource() instanceof IProject) {
				if (!building.containsKey(event.getSource())) {
					projects.add((IProject) event.getSource());
				}
			} else if (building.isEmpty()) {
				for (IProject project : loadedProjects.toArray(new IProject[0])) {
					projects.add(project);
				}
			}
		}
		for (IProject project : projects) {
			ICProjectDescription description = project.isOpen() ? CoreModel.getDefault().getProjectDescription(project) : null;
			if (description == null) {
				continue;
			}
			synchronized (building) {
				building.put(project, event.getBuildKind());
			}
			for (AProjectStateAdapter listener : listeners()) {
				try {
					listener.onProjectBuild_Pre(description, event.getBuildKind());
				} catch (CoreException | RuntimeException x) {
					log(x);
				}
			}
		}
	}

	/** The workspace build ended: the projects whose pre-build event was sent get the post-build event. */
	private void buildFinished() {
		Map<IProject, Integer> built;
		synchronized (building) {
			built = new LinkedHashMap<IProject, Integer>(building);
			building.clear();
		}
		for (Map.Entry<IProject, Integer> e : built.entrySet()) {
			ICProjectDescription description = e.getKey().isOpen() ? CoreModel.getDefault().getProjectDescription(e.getKey()) : null;
			if (description == null) {
				continue;
			}
			for (AProjectStateAdapter listener : listeners()) {
				try {
					listener.onProjectBuild_Post(description, e.getValue());
				} catch (CoreException | RuntimeException x) {
					log(x);
				}
			}
		}
	}

	private void enqueue(Runnable task) {
		synchronized (pending) {
			pending.add(task);
		}
		dispatcher.schedule();
	}

	private Runnable nextTask() {
		synchronized (pending) {
			return pending.poll();
		}
	}

	private static String idOf(ICConfigurationDescription configuration) {
		return configuration == null ? null : configuration.getId();
	}

	private static void log(Throwable x) {
		Platform.getLog(ProjectStateMonitor.class).log(new Status(IStatus.ERROR,
				"com.ti.common.project.core", x.getMessage() == null ? x.toString() : x.getMessage(), x)); //$NON-NLS-1$
	}
}
