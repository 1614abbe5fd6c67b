/* Stand-in for Eclipse CDT's IManagedBuilderMakefileGenerator (not available here): a generator of makefiles for a project. */
package org.eclipse.cdt.managedbuilder.makegen;

import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.MultiStatus;

/**
 * CDT's interface also declares string constants for makefile text; this stub declares only the
 * methods.
 */
public interface IManagedBuilderMakefileGenerator {
	void generateDependencies() throws CoreException;

	MultiStatus generateMakefiles(IResourceDelta delta) throws CoreException;

	IPath getBuildWorkingDir();

	String getMakefileName();

	void initialize(IProject project, IManagedBuildInfo info, IProgressMonitor monitor);

	boolean isGeneratedResource(IResource resource);

	void regenerateDependencies(boolean force) throws CoreException;

	MultiStatus regenerateMakefiles() throws CoreException;
}
