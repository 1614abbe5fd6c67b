/* Stand-in for Eclipse CDT's ICDescriptorOperation (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface ICDescriptorOperation {
	void execute(ICDescriptor descriptor, IProgressMonitor monitor) throws CoreException;
}
