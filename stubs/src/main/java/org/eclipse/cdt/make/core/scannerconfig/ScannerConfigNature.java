/* Stand-in for Eclipse CDT's ScannerConfigNature (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.make.core.scannerconfig;

import org.eclipse.cdt.core.CProjectNature;
import org.eclipse.cdt.make.core.MakeCorePlugin;
import org.eclipse.cdt.make.core.MakeProjectNature;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.runtime.CoreException;

public class ScannerConfigNature implements IProjectNature {
	public static final String NATURE_ID = MakeCorePlugin.PLUGIN_ID + ".ScannerConfigNature"; //$NON-NLS-1$
	public static final String BUILDER_ID = MakeCorePlugin.PLUGIN_ID + ".ScannerConfigBuilder"; //$NON-NLS-1$

	private IProject fProject;

	/** Adds the scanner configuration nature and builder to the project. */
	public static void addScannerConfigNature(IProject project) throws CoreException {
		CProjectNature.addNature(project, NATURE_ID, null);
		MakeProjectNature.addToBuildSpec(project, BUILDER_ID, null);
	}

	@Override
	public void configure() throws CoreException {
		MakeProjectNature.addToBuildSpec(fProject, BUILDER_ID, null);
	}

	@Override
	public void deconfigure() throws CoreException {
	}

	@Override
	public IProject getProject() {
		return fProject;
	}

	@Override
	public void setProject(IProject project) {
		fProject = project;
	}
}
