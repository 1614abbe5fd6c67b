/*
 * Supplies the CCS implementations behind the common project core's factory interface. Discovery,
 * settings, creation and modification services come back as shared singletons, while initializers
 * and tool-chain property providers are built fresh on each call around the object passed in.
 * ProjectAttributes can be built two ways: from an existing build configuration, through a
 * CCSToolChainPropertyProvider and project settings, or from an initializer argument map, through
 * the static readers on CTIInitializerCommand and CCSInitializerCommand. Both ways pass the same
 * ten constructor arguments in the same order and then set three flags on the result; only the map
 * way can also set isDeviceUncertain.
 */
package com.ti.ccstudio.project.core.internal;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.project.core.internal.initializer.CCSConfigurationInitializer;
import com.ti.ccstudio.project.core.internal.initializer.CCSInitializerCommand;
import com.ti.ccstudio.project.core.internal.initializer.CCSProjectInitializer;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.tools.CCSToolChainPropertyProvider;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.services.ProjectModifier;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.IProjectCoreInterfaceFactory;
import com.ti.common.project.core.internal.initializer.AConfigurationInitializer;
import com.ti.common.project.core.internal.initializer.AProjectInitializer;
import com.ti.common.project.core.internal.initializer.CTIInitializerCommand;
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
import org.eclipse.core.resources.IProject;

/**
 * An implementation of the interface factory for the CCS project core.
 *
 */
public class ProjectCoreInterfaceFactory implements IProjectCoreInterfaceFactory {

    /**
     * Returns a shared instance rather than a new object, so every caller of this factory receives
     * the same discovery manager.
     */
    @Override
    public AToolDiscoveryManager getCodegenToolDiscoveryManager() {
        return CodegenToolDiscoveryManager.INSTANCE;
    }

    @Override
    public AProjectSettings getProjectSettingsManager() {
        return CCSProjectSettings.INSTANCE;
    }

    /**
     * A new initializer is created per call and bound to the given managed project; nothing is
     * cached here, so two calls yield two independent initializers.
     */
    @Override
    public AProjectInitializer createProjectInitializer(IManagedProject project) {
        return new CCSProjectInitializer(project);
    }

    /**
     * One of two overloads that differ only in the source of the configuration: this one takes a
     * CDT configuration description, the next a managed-build configuration.
     */
    @Override
    public AConfigurationInitializer createConfigurationInitializer(
            ICConfigurationDescription configurationDescription) {
        return new CCSConfigurationInitializer(configurationDescription);
    }

    @Override
    public AConfigurationInitializer createConfigurationInitializer(IConfiguration configuration) {
        return new CCSConfigurationInitializer(configuration);
    }

    @Override
    public IToolChainPropertyProvider createToolChainPropertyProvider(IToolChain toolChain) {
        return new CCSToolChainPropertyProvider(toolChain);
    }

    /**
     * Device properties are attached only when a device is found and reports itself real; for a
     * missing or non-real device the constructor receives null, and the cast to RealDevice is
     * reached only after isReal() returns true.
     */
    @Override
    public ProjectAttributes createProjectAttributes(IConfiguration configuration) {
        Map<String, String> deviceProperties = null;
        Device device = ProjectCoreUtils.getDevice(configuration);
        if (device != null && device.isReal()) {
            deviceProperties = ((RealDevice) device).getRealDeviceProperties();
        }

        // A missing output type becomes a null reference argument instead of being dereferenced;
        // every other argument is passed exactly as the provider returns it.
        CCSToolChainPropertyProvider tcpp = new CCSToolChainPropertyProvider(configuration.getToolChain());
        ProjectAttributes projectAttributes = new ProjectAttributes(tcpp.getOutputType() != null ? tcpp.getOutputType()
                .getReference() : null,
            tcpp.getDeviceFamily(), tcpp.getDeviceVariant(), tcpp.getDeviceId(), tcpp
                    .getDevicePartNumber(), tcpp.isRealDevice(), tcpp.getEndianness(), tcpp
                    .getToolVersion(), tcpp.getOutputFormat(), deviceProperties);

        // The three flags come from settings of the project that owns the configuration, not from
        // the tool chain, so they reflect project-level choices.
        IProject project = configuration.getOwner().getProject();
        projectAttributes.createSlaveProjects = CCSProjectSettings.getCreateSlaveProjects(project);
        projectAttributes.ignoreDefaultDeviceSettings = CCSProjectSettings.INSTANCE
                .getIgnoreDefaultDeviceSettings(project);
        projectAttributes.ignoreDefaultCCSSettings = CCSProjectSettings.INSTANCE
                .getIgnoreDefaultCCSSettings(project);
        return projectAttributes;
    }

    /**
     * Mirrors the configuration-based overload but reads everything from the argument map; the
     * output type is looked up twice, once for the null test and once for its reference.
     */
    @Override
    public ProjectAttributes createProjectAttributes(Map<String, ?> args) {
        Map<String, String> deviceProperties = null;
        Device device = CCSInitializerCommand.getDevice(args);
        if (device != null && device.isReal()) {
            deviceProperties = ((RealDevice) device).getRealDeviceProperties();
        }

        ProjectAttributes projectAttributes = new ProjectAttributes(CTIInitializerCommand
                .getOutputType(args) != null ? CTIInitializerCommand.getOutputType(args)
                .getReference() : null, CTIInitializerCommand.getDeviceFamily(args),
                CTIInitializerCommand.getDeviceVariant(args),
                CTIInitializerCommand.getDeviceId(args),
                CTIInitializerCommand.getDevicePartNumber(args),
                CTIInitializerCommand.isRealDevice(args),
                CTIInitializerCommand.getEndianness(args),
                CTIInitializerCommand.getToolVersion(args),
                CTIInitializerCommand.getOutputFormat(args), deviceProperties);
        // The same three flags the configuration overload reads from project settings come here
        // from the map instead.
        projectAttributes.createSlaveProjects = CCSInitializerCommand
                .getCreateSlaveProjects(args);
        projectAttributes.ignoreDefaultDeviceSettings = CCSInitializerCommand
                .getIgnoreDefaultDeviceSettings(args);
        projectAttributes.ignoreDefaultCCSSettings = CCSInitializerCommand
                .getIgnoreDefaultCCSSettings(args);
        // Any non-null device range marks the device as uncertain; when no range is given the flag
        // is not touched here and keeps whatever value the constructor gave it.
        if (CCSInitializerCommand.getDeviceRange(args) != null) {
            projectAttributes.isDeviceUncertain = true;
        }
        return projectAttributes;
    }

    /**
     * Like the discovery manager and settings manager, the creation service is a shared singleton,
     * and so is the modification service below.
     */
    @Override
    public AProjectCreationService getProjectCreationService() {
        return ProjectCreator.INSTANCE;
    }

    @Override
    public AProjectModificationService getProjectModificationService() {
        return ProjectModifier.INSTANCE;
    }
}
