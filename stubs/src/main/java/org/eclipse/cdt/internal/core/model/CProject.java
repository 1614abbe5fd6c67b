/* Stand-in for Eclipse CDT's CProject (not available here): the C model element of a project. */
package org.eclipse.cdt.internal.core.model;

import org.eclipse.cdt.core.model.ICProject;
import org.eclipse.core.resources.IProject;

public class CProject implements ICProject {
	private final IProject fProject;

	public CProject(IProject project) {
		fProject = project;
	}

	@Override
	public IProject getProject() {
		return fProject;
	}

	@Override
	public ICProject getCProject() {
		return this;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		if (adapter.isInstance(this))
			return adapter.cast(this);
		if (adapter.isInstance(fProject))
			return adapter.cast(fProject);
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CProject && ((CProject) obj).fProject.equals(fProject);
	}

	@Override
	public int hashCode() {
		return fProject.hashCode();
	}

	@Override
	public String toString() {
		return "CProject[" + fProject.getName() + "]"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
