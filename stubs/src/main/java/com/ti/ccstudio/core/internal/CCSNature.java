/* Stand-in for the platform's project nature (not available here): only the members this plug-in uses. */
package com.ti.ccstudio.core.internal;

import org.eclipse.cdt.core.CProjectNature;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Platform;

/**
 * Nature of the projects of this product.
 */
public class CCSNature implements IProjectNature {
	public static final String NATURE_ID = "com.ti.ccstudio.core.ccsNature"; //$NON-NLS-1$

	private IProject project;

	@Override
	public void configure() throws CoreException {
	}

	@Override
	public void deconfigure() throws CoreException {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}

	/** Adds this nature to the project; failures are logged. */
	public static void addCCSNature(IProject project) {
		addNature(project, NATURE_ID);
	}

	/**
	 * Appends the nature ID to the project's natures unless it is there already.
	 *
	 * @return <code>true</code> if the project has the nature afterwards
	 */
	static boolean addNature(IProject project, String natureId) {
		try {
			CProjectNature.addNature(project, natureId, null);
			return true;
		} catch (CoreException x) {
			Platform.getLog(CCSNature.class).log(x.getStatus());
			return false;
		}
	}
}
