/* Stand-in for the platform plug-in's AProjectSettings (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.settings;

import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.IProjectCoreInterfaceFactory;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;

/** Project-level settings store (one key/value map per project) and access to configuration settings. */
public abstract class AProjectSettings {

	/** @return the stored value, or null */
	public abstract String get(IProject project, String propertyId);

	/** @return whether the value changed */
	public abstract boolean set(IProject project, String propertyId, String value, boolean saveImmediately);

	public abstract void saveSettings(IProject project);

	/**
	 * @return the settings of the configuration, as given by the tool chain property provider of the
	 *         registered interface factory; null when none is registered
	 */
	public AConfigurationSettings getConfigurationSettings(IConfiguration configuration) {
		IProjectCoreInterfaceFactory factory = CommonProjectCorePlugin.getDefault().getInterfaceFactory();
		if (factory == null || configuration == null || configuration.getToolChain() == null) {
			return null;
		}
		return factory.createToolChainPropertyProvider(configuration.getToolChain()).getConfigurationSettings();
	}
}
