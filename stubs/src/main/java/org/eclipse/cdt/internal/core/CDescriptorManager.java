/* Stand-in for Eclipse CDT's CDescriptorManager (not available here): one descriptor per project. */
package org.eclipse.cdt.internal.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.core.ICDescriptor;
import org.eclipse.cdt.core.ICDescriptorManager;
import org.eclipse.cdt.core.ICDescriptorOperation;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class CDescriptorManager implements ICDescriptorManager {
	private final Map<IProject, CDescriptor> fDescriptors = new ConcurrentHashMap<>();

	@Override
	public ICDescriptor getDescriptor(IProject project) {
		return fDescriptors.computeIfAbsent(project, CDescriptor::new);
	}

	@Override
	public void runDescriptorOperation(IProject project, ICDescriptorOperation op, IProgressMonitor monitor)
			throws CoreException {
		ICDescriptor descriptor = getDescriptor(project);
		synchronized (descriptor) {
			op.execute(descriptor, monitor != null ? monitor : new NullProgressMonitor());
			descriptor.saveProjectData();
		}
	}
}
