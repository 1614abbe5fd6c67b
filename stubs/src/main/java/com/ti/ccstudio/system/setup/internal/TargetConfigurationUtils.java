/* Stand-in for the platform's target configuration helpers (not available here): only the members this plug-in uses. */
package com.ti.ccstudio.system.setup.internal;

import com.ti.ccstudio.system.setup.DefaultSystemSetupGenerator;

import java.util.Arrays;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Helpers around projects' target configuration files ({@code *.ccxml}).
 */
public final class TargetConfigurationUtils {
	/** Project folder searched first for target configuration files. */
	static final String TARGET_CONFIG_FOLDER = "targetConfigs"; //$NON-NLS-1$

	private TargetConfigurationUtils() {
	}

	/**
	 * Makes the first target configuration file found in the project active, unless the project
	 * has an active one that exists. The {@code targetConfigs} folder is searched first, then the
	 * whole project (members in name order, depth first).
	 */
	public static void setFirstFoundTargetConfigToActive(IProject project) {
		if (project == null || !project.isAccessible()) {
			return;
		}
		IPath active = TargetConfigurationManager.INSTANCE.getActiveTargetConfiguration(project);
		if (active != null && active.toFile().isFile()) {
			return;
		}
		try {
			IFile found = null;
			IFolder folder = project.getFolder(TARGET_CONFIG_FOLDER);
			if (folder.exists()) {
				found = findFirst(folder);
			}
			if (found == null) {
				found = findFirst(project);
			}
			if (found != null) {
				TargetConfigurationManager.INSTANCE.setActiveTargetConfigurationProperty(project,
						found.getProjectRelativePath().toString());
			}
		} catch (CoreException x) {
			TargetConfigurationManager.log(x.getStatus());
		}
	}

	private static IFile findFirst(IContainer container) throws CoreException {
		IResource[] members = container.members();
		Arrays.sort(members, (a, b) -> a.getName().compareTo(b.getName()));
		for (IResource r : members) {
			if (r.getType() == IResource.FILE
					&& DefaultSystemSetupGenerator.EXTENSION.equalsIgnoreCase(r.getFileExtension())) {
				return (IFile) r;
			}
		}
		for (IResource r : members) {
			if (r instanceof IContainer) {
				IFile f = findFirst((IContainer) r);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
