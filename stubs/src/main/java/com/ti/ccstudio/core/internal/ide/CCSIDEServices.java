/* Stand-in for the platform's IDE services (not available here): only the members this plug-in uses. */
package com.ti.ccstudio.core.internal.ide;

import com.ti.ccstudio.core.internal.CCSNature;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

/**
 * Project queries of the IDE.
 */
public final class CCSIDEServices {
	private CCSIDEServices() {
	}

	/** @return <code>true</code> if the project is open and has the {@link CCSNature}. */
	public static boolean isCCSProject(IProject project) {
		try {
			return project != null && project.isOpen() && project.hasNature(CCSNature.NATURE_ID);
		} catch (CoreException x) {
			return false;
		}
	}
}
