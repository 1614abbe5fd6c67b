/* Stand-in for the platform's target configuration manager (not available here): only the members this plug-in uses. */
package com.ti.ccstudio.system.setup.internal;

import com.ti.ccstudio.system.setup.SystemSetupEditor;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;

/**
 * Keeps track of the active target configuration file of projects (a persistent project
 * property holding a project relative or absolute path) and creates new configuration files.
 */
public final class TargetConfigurationManager {
	public static final TargetConfigurationManager INSTANCE = new TargetConfigurationManager();

	static final QualifiedName PROP__ACTIVE_TARGET_CONFIGURATION =
			new QualifiedName("com.ti.ccstudio.system.setup", "activeTargetConfiguration"); //$NON-NLS-1$ //$NON-NLS-2$

	private TargetConfigurationManager() {
	}

	/**
	 * @return the file system location of the project's active target configuration, or
	 *         <code>null</code> if none is set
	 */
	public IPath getActiveTargetConfiguration(IProject project) {
		String value;
		try {
			value = project.getPersistentProperty(PROP__ACTIVE_TARGET_CONFIGURATION);
		} catch (CoreException x) {
			return null;
		}
		if (value == null || value.isEmpty()) {
			return null;
		}
		IPath path = Path.fromOSString(value);
		if (!path.isAbsolute() && project.getLocation() != null) {
			path = project.getLocation().append(path);
		}
		return path;
	}

	/** Sets (or with <code>null</code>, clears) the project's active target configuration path. */
	public void setActiveTargetConfigurationProperty(IProject project, String path) {
		try {
			project.setPersistentProperty(PROP__ACTIVE_TARGET_CONFIGURATION, path);
		} catch (CoreException x) {
			log(x.getStatus());
		}
	}

	/**
	 * Writes a new target configuration file made of the connection and the board or device.
	 *
	 * @param path project relative or absolute location of the new file
	 * @return <code>true</code> if the file was written
	 */
	public boolean createNewConfiguration(IProject project, IPath path, SetupItem connection, SetupItem boardOrDevice) {
		SystemSetupEditor sse = new SystemSetupEditor();
		sse.setConnection(connection);
		sse.setBoardOrDevice(boardOrDevice);
		File file = path.isAbsolute() ? path.toFile() : project.getLocation().append(path).toFile();
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), sse.getXmlText().getBytes(StandardCharsets.UTF_8));
		} catch (IOException x) {
			log(new Status(IStatus.ERROR, "com.ti.ccstudio.system.setup", x.getMessage(), x)); //$NON-NLS-1$
			return false;
		}
		try {
			project.refreshLocal(IResource.DEPTH_INFINITE, null);
		} catch (CoreException x) {
			log(x.getStatus());
		}
		return true;
	}

	static void log(IStatus status) {
		Platform.getLog(TargetConfigurationManager.class).log(status);
	}
}
