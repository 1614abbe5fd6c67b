/* Stand-in for the platform plug-in's AProjectService (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.services;

import com.ti.common.project.core.services.IServiceCallback;
import com.ti.common.project.core.templates.IProjectTemplate.BuildVariableData;
import com.ti.common.project.core.templates.IProjectTemplate.EnvVariableData;
import com.ti.common.project.core.templates.IProjectTemplate.FileData;
import com.ti.common.project.core.templates.IProjectTemplate.PathVariableData;
import com.ti.common.project.core.templates.IProjectTemplate;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.cdtvariables.CdtVariable;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.cdtvariables.IStorableCdtVariables;
import org.eclipse.cdt.core.cdtvariables.IUserVarSupplier;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileInfo;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.osgi.service.prefs.BackingStoreException;

/**
 * A project service: runs {@link IServiceCommand}s and reports through an {@link IServiceCallback}. Also
 * holds the resource helpers the services share.
 */
public abstract class AProjectService {

	private static final String PLUGIN_ID = "com.ti.common.project.core"; //$NON-NLS-1$

	/** Preference node (project scope) holding the environment variables defined by the services. */
	public static final String NODE__ENV_VARIABLES = PLUGIN_ID + ".envVariables"; //$NON-NLS-1$

	/** Resolves the location of a template file. */
	public interface IResolver {
		/**
		 * @param priorityPass true when asked before the default resolution, false when asked after it
		 * @return the location, or null when unresolved in this pass
		 */
		URI resolveLocation(IProjectTemplate.FileData fd, boolean priorityPass);
	}

	/** Base of service commands: carries free-form initializer data. */
	public abstract static class AServiceCommand implements IServiceCommand, Cloneable {

		/** Additional initializer arguments, by name. */
		protected Map<String, Object> data = new LinkedHashMap<String, Object>();

		/** @return the arguments for the project and configuration initializers; a copy of the data by default */
		protected Map<String, Object> getInitializerData() {
			return new LinkedHashMap<String, Object>(data);
		}

		@Override
		protected Object clone() throws CloneNotSupportedException {
			AServiceCommand copy = (AServiceCommand) super.clone();
			copy.data = new LinkedHashMap<String, Object>(data);
			return copy;
		}
	}

	/** Callback that discards all messages; it only remembers whether an error was reported. */
	public static class NullCallback implements IServiceCallback {
		private boolean hasErrors;

		@Override
		public void handleError(String message, int code) {
			hasErrors = true;
		}

		@Override
		public void handleWarning(String message, int code) {
		}

		@Override
		public void handleInfo(String message, int code) {
		}

		@Override
		public void handleEvent(int event, Object data) {
		}

		@Override
		public void handleNewProject(IProject project, String origin) {
		}

		@Override
		public boolean hasErrors() {
			return hasErrors;
		}
	}

	/**
	 * Runs the command.
	 *
	 * @return the service specific result
	 */
	public abstract Object run(IServiceCommand cmd, IServiceCallback callback, IProgressMonitor monitor)
			throws CoreException;

	// =========================== shared helpers ===========================

	/** @return a resolver asking the command itself */
	protected static IResolver getFileDataResolver(final IProjectModificationCommand cmd) {
		return (fd, priorityPass) -> cmd.resolveLocation(fd, priorityPass);
	}

	/** Defines path variables in the project (project scope) or in the workspace. */
	protected static void definePathVariables(Collection<? extends PathVariableData> variables, IProject project,
			IServiceCallback callback) throws CoreException {
		if (variables == null) {
			return;
		}
		for (PathVariableData v : variables) {
			IPathVariableManager manager = v.isProjectScope ? project.getPathVariableManager()
					: ResourcesPlugin.getWorkspace().getPathVariableManager();
			String value = manager.convertFromUserEditableFormat(v.value, false);
			// a relative value (e.g. "${PROJECT_LOC}/src") is an encoded relative URI, as the workspace stores it
			URI uri = new Path(value).isAbsolute() ? new Path(value).toFile().toURI()
					: URIUtil.toURI(Path.fromPortableString(value.replace('\\', '/')));
			if (!manager.validateName(v.name).isOK() || !manager.validateValue(uri).isOK()) {
				callback.handleWarning("Cannot define path variable " + v.name + '=' + v.value, 0); //$NON-NLS-1$
				continue;
			}
			manager.setURIValue(v.name, uri);
		}
	}

	/**
	 * Defines the build variables as CDT user variables: in the project's configurations (all, or those a variable
	 * applies to), or in the workspace when its scope (or context) is the workspace. A list value is separated by ';'.
	 */
	protected static void defineBuildVariables(Collection<? extends BuildVariableData> variables, IProject project,
			IServiceCallback callback) throws CoreException {
		if (variables == null || variables.isEmpty()) {
			return;
		}
		IUserVarSupplier supplier = CCorePlugin.getUserVarSupplier();
		ICProjectDescription description = CoreModel.getDefault().getProjectDescription(project);
		IStorableCdtVariables workspaceVariables = null;
		for (BuildVariableData v : variables) {
			int type = v.type >= 0 ? v.type : valueType(v.typeName);
			String value = v.value == null ? "" : v.value; //$NON-NLS-1$
			String[] values = value.split("\\s*;\\s*"); //$NON-NLS-1$
			if ("workspace".equalsIgnoreCase(v.scope) || v.contextType == IBuildMacroProvider.CONTEXT_WORKSPACE) { //$NON-NLS-1$
				if (workspaceVariables == null) {
					workspaceVariables = supplier.getWorkspaceVariablesCopy();
				}
				if (CdtVariable.isListType(type)) {
					workspaceVariables.createMacro(v.name, type, values);
				} else {
					workspaceVariables.createMacro(v.name, type, value);
				}
				continue;
			}
			if (description == null) {
				callback.handleWarning("Cannot define build variable " + v.name + '=' + v.value, 0); //$NON-NLS-1$
				continue;
			}
			for (ICConfigurationDescription cd : description.getConfigurations()) {
				if (v.applicableConfigurations != null && !v.applicableConfigurations.contains(cd.getName())) {
					continue;
				}
				if (CdtVariable.isListType(type)) {
					supplier.createMacro(v.name, type, values, cd);
				} else {
					supplier.createMacro(v.name, type, value, cd);
				}
			}
		}
		if (description != null) {
			CoreModel.getDefault().setProjectDescription(project, description);
		}
		if (workspaceVariables != null) {
			supplier.setWorkspaceVariables(workspaceVariables);
		}
	}

	/** @return the CDT value type of a type name as templates write it ("string", "path", "file", "dir") */
	private static int valueType(String typeName) {
		if (typeName == null) {
			return ICdtVariable.VALUE_TEXT;
		}
		switch (typeName.trim().toLowerCase(java.util.Locale.ENGLISH)) {
		case "path": //$NON-NLS-1$
			return ICdtVariable.VALUE_PATH_ANY;
		case "file": //$NON-NLS-1$
			return ICdtVariable.VALUE_PATH_FILE;
		case "dir": //$NON-NLS-1$
			return ICdtVariable.VALUE_PATH_DIR;
		default:
			return ICdtVariable.VALUE_TEXT;
		}
	}

	/** Stores the environment variables in the project's preferences. */
	protected static void defineEnvVariables(Collection<? extends EnvVariableData> variables, IProject project,
			IServiceCallback callback) throws CoreException {
		if (variables == null) {
			return;
		}
		IEclipsePreferences node = new ProjectScope(project).getNode(NODE__ENV_VARIABLES);
		for (EnvVariableData v : variables) {
			node.put(v.name, v.value == null ? "" : v.value); //$NON-NLS-1$
		}
		flush(node, callback);
	}

	private static void flush(IEclipsePreferences node, IServiceCallback callback) {
		try {
			node.flush();
		} catch (BackingStoreException x) {
			callback.handleWarning(x.getMessage(), 0);
		}
	}

	/** Copies the files to be copied into the project. */
	protected static void addCopiedResources(Collection<? extends FileData> files, IProject project,
			IServiceCallback callback) throws CoreException {
		addCopiedResources(files, project, callback, null, null);
	}

	/**
	 * Copies the files to be copied into the project; each copied resource is stored in
	 * {@link FileData#targetResource}. Existing files are kept unless the file data asks to overwrite.
	 */
	protected static void addCopiedResources(Collection<? extends FileData> files, IProject project,
			IServiceCallback callback, IResolver resolver, IProgressMonitor monitor) throws CoreException {
		if (files == null) {
			return;
		}
		for (FileData fd : files) {
			if (fd.action == FileData.Action.LINK) {
				continue;
			}
			URI location = resolve(fd, project, resolver);
			if (location == null) {
				callback.handleWarning("Cannot resolve file " + fd.getRawLocation(), 0); //$NON-NLS-1$
				continue;
			}
			IFileStore source = EFS.getStore(location);
			IFileInfo info = source.fetchInfo();
			if (!info.exists()) {
				callback.handleWarning("File not found: " + location, 0); //$NON-NLS-1$
				continue;
			}
			IContainer container = ensureContainer(project, fd.targetDirectory, false);
			String name = (fd.targetName != null) ? fd.targetName : source.getName();
			if (info.isDirectory()) {
				IFolder folder = container.getFolder(new Path(name));
				source.copy(EFS.getStore(folder.getLocationURI()), fd.overwriteExisting ? EFS.OVERWRITE : EFS.NONE,
						monitor);
				folder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
				fd.targetResource = folder;
			} else {
				IFile file = container.getFile(new Path(name));
				if (!file.exists()) {
					try (InputStream in = source.openInputStream(EFS.NONE, monitor)) {
						file.create(in, true, monitor);
					} catch (java.io.IOException x) {
						throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, x.getMessage(), x));
					}
				} else if (fd.overwriteExisting) {
					try (InputStream in = source.openInputStream(EFS.NONE, monitor)) {
						file.setContents(in, true, false, monitor);
					} catch (java.io.IOException x) {
						throw new CoreException(new Status(IStatus.ERROR, PLUGIN_ID, x.getMessage(), x));
					}
				}
				fd.targetResource = file;
			}
		}
	}

	/**
	 * Links the files to be linked into the project; each link is stored in {@link FileData#targetResource}.
	 * Missing target folders are created as virtual folders when the file data asks for it.
	 */
	protected static void addLinkedResources(Collection<? extends FileData> files, IProject project,
			IServiceCallback callback) throws CoreException {
		if (files == null) {
			return;
		}
		for (FileData fd : files) {
			if (fd.action != FileData.Action.LINK) {
				continue;
			}
			URI location = resolve(fd, project, null);
			if (location == null) {
				callback.handleWarning("Cannot resolve file " + fd.getRawLocation(), 0); //$NON-NLS-1$
				continue;
			}
			IContainer container = ensureContainer(project, fd.targetDirectory, fd.createVirtualFolders);
			String name = (fd.targetName != null) ? fd.targetName : new Path(location.getPath()).lastSegment();
			if (EFS.getStore(location).fetchInfo().isDirectory()) {
				IFolder folder = container.getFolder(new Path(name));
				if (!folder.exists() || fd.overwriteExisting) {
					folder.createLink(location, IResource.REPLACE | IResource.ALLOW_MISSING_LOCAL, null);
				}
				fd.targetResource = folder;
			} else {
				IFile file = container.getFile(new Path(name));
				if (!file.exists() || fd.overwriteExisting) {
					file.createLink(location, IResource.REPLACE | IResource.ALLOW_MISSING_LOCAL, null);
				}
				fd.targetResource = file;
			}
		}
	}

	/** Clears the read-only attribute of the store and, for a directory, of everything below it. */
	protected static void makeFilesWriteable(IFileStore store) throws CoreException {
		IFileInfo info = store.fetchInfo();
		if (!info.exists()) {
			return;
		}
		if (info.getAttribute(EFS.ATTRIBUTE_READ_ONLY)) {
			info.setAttribute(EFS.ATTRIBUTE_READ_ONLY, false);
			store.putInfo(info, EFS.SET_ATTRIBUTES, null);
		}
		if (info.isDirectory()) {
			for (IFileStore child : store.childStores(EFS.NONE, null)) {
				makeFilesWriteable(child);
			}
		}
	}

	/** Resolution order: resolver (priority pass), the file's own location, resolver (second pass). */
	private static URI resolve(FileData fd, IProject project, IResolver resolver) {
		if (resolver != null) {
			URI uri = resolver.resolveLocation(fd, true);
			if (uri != null) {
				return uri;
			}
		}
		URI uri = fd.getResolvedLocation();
		if (uri != null && uri.isAbsolute()) {
			return uri;
		}
		if (uri != null && uri.getPath() != null) {
			File f = new File(uri.getPath());
			if (f.isAbsolute() && f.exists()) {
				return f.toURI();
			}
			if (project.getLocation() != null) {
				File inProject = project.getLocation().append(uri.getPath()).toFile();
				if (inProject.exists()) {
					return inProject.toURI();
				}
			}
		}
		return (resolver != null) ? resolver.resolveLocation(fd, false) : null;
	}

	private static IContainer ensureContainer(IProject project, IPath directory, boolean virtual) throws CoreException {
		IContainer container = project;
		if (directory == null || directory.isEmpty()) {
			return container;
		}
		for (String segment : directory.segments()) {
			if (".".equals(segment)) { // the container itself, as in an import spec's "./src"
				continue;
			}
			IFolder folder = container.getFolder(new Path(segment));
			if (!folder.exists()) {
				folder.create(virtual ? IResource.VIRTUAL : IResource.NONE, true, null);
			}
			container = folder;
		}
		return container;
	}
}
