/* Stand-in for the platform plug-in's IProjectCoreInterfaceFactory (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal;

import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.initializer.AConfigurationInitializer;
import com.ti.common.project.core.internal.initializer.AProjectInitializer;
import com.ti.common.project.core.internal.services.AProjectCreationService;
import com.ti.common.project.core.internal.services.AProjectModificationService;
import com.ti.common.project.core.internal.settings.AProjectSettings;
import com.ti.common.project.core.internal.tools.AToolDiscoveryManager;
import com.ti.common.project.core.internal.tools.IToolChainPropertyProvider;

import java.util.Map;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IToolChain;

/** Creates the product-specific implementations of the common project core abstractions. */
public interface IProjectCoreInterfaceFactory {

	AToolDiscoveryManager getCodegenToolDiscoveryManager();

	AProjectSettings getProjectSettingsManager();

	AProjectInitializer createProjectInitializer(IManagedProject project);

	AConfigurationInitializer createConfigurationInitializer(ICConfigurationDescription configurationDescription);

	AConfigurationInitializer createConfigurationInitializer(IConfiguration configuration);

	IToolChainPropertyProvider createToolChainPropertyProvider(IToolChain toolChain);

	ProjectAttributes createProjectAttributes(IConfiguration configuration);

	ProjectAttributes createProjectAttributes(Map<String, ?> args);

	AProjectCreationService getProjectCreationService();

	AProjectModificationService getProjectModificationService();
}
