/* Stand-in for the platform's system project nature (not available here): only the members this plug-in uses. */
package com.ti.ccstudio.core.internal;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

/**
 * Nature of system projects (projects that combine the projects of several cores).
 */
public class CCSSystemNature implements IProjectNature {
	public static final String NATURE_ID = "com.ti.ccstudio.core.ccsSystemNature"; //$NON-NLS-1$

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
	public static void addCCSSystemNature(IProject project) {
		CCSNature.addNature(project, NATURE_ID);
	}
}
