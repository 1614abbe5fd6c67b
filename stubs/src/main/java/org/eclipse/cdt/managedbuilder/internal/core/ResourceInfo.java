/* Stand-in for Eclipse CDT's ResourceInfo (not available here): the settings of one folder or file of a configuration. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.Arrays;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;

public abstract class ResourceInfo extends BuildObject implements IResourceInfo {
	private final IConfiguration configuration;
	private final IPath path;
	/**
	 * Exclusion is kept only in this flag, whereas CDT's ResourceInfo reads and sets it through
	 * the configuration's source entries.
	 */
	private boolean excluded;

	protected ResourceInfo(IConfiguration configuration, IPath path, String id) {
		super(id, path.toString(), false);
		this.configuration = configuration;
		this.path = path;
	}

	@Override
	protected IBuildObject getSuperObject() {
		return null;
	}

	@Override
	public IConfiguration getParent() {
		return configuration;
	}

	/** The project relative path. */
	@Override
	public IPath getPath() {
		return path;
	}

	@Override
	public boolean isExcluded() {
		return excluded;
	}

	@Override
	public void setExclude(boolean excluded) {
		if (this.excluded != excluded) {
			this.excluded = excluded;
			configuration.setRebuildState(true);
		}
	}

	@Override
	public ITool getTool(String toolId) {
		return findById(Arrays.asList(getTools()), toolId);
	}
}
