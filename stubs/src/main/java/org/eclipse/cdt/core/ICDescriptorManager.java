/* Stand-in for Eclipse CDT's ICDescriptorManager (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface ICDescriptorManager {
	ICDescriptor getDescriptor(IProject project) throws CoreException;

	/** Runs {@code op} on the project's descriptor, then saves the descriptor's data. */
	void runDescriptorOperation(IProject project, ICDescriptorOperation op, IProgressMonitor monitor)
			throws CoreException;
}
