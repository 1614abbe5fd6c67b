/*
 * Initializes a managed project from an argument map built with CTIInitializerCommand and
 * CCSInitializerCommand. It adds the CCS nature, and also the system nature for system output
 * types. Unset output format, linker command file and runtime library get defaults, which are also
 * written back into the map. The remaining values are then recorded through CCSProjectSettings.
 * Code analysis is disabled last.
 */
package com.ti.ccstudio.project.core.internal.initializer;

import com.ti.ccstudio.core.internal.CCSNature;
import com.ti.ccstudio.core.internal.CCSSystemNature;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.initializer.AProjectInitializer;
import com.ti.common.project.core.internal.initializer.CTIInitializerCommand;

import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class CCSProjectInitializer extends AProjectInitializer {

    public CCSProjectInitializer(IManagedProject project) {
        super(project);
    }

    @Override
    protected void doInitialize(Map<String, Object> arguments) {
        OutputTypeReference outputType = CTIInitializerCommand.getOutputType(arguments);
        Device device = CCSInitializerCommand.getDevice(arguments);
        SystemSetupWriter.SetupItem connection = CCSInitializerCommand.getConnection(arguments);
        ICommonTypes.Endianness endianness = CTIInitializerCommand.getEndianness(arguments);
        Version codegenToolVersion = CTIInitializerCommand.getToolVersion(arguments);
        ICommonTypes.OutputFormat outputFormat = CTIInitializerCommand.getOutputFormat(arguments);
        IPath linkerCommandFile = CCSInitializerCommand.getLinkerCommandFile(arguments);
        IPath runtimeSupportLibrary = CCSInitializerCommand.getRuntimeSupportLibrary(arguments);

        IProject project = this.project.getOwner().getProject();
        CCSNature.addCCSNature(project);

        if (outputType.isSubTypeOf(OutputType.SYSTEM)) {
            CCSSystemNature.addCCSSystemNature(project);
        }

        // The COFF default is written back into the map, so later readers of the same arguments
        // see the chosen format instead of null.
        if (outputFormat == null) {
            outputFormat = ICommonTypes.OutputFormat.COFF;
            CTIInitializerCommand.setOutputFormat(outputFormat, arguments);
        }

        // Path.EMPTY stands in for an unset file and is stored in the map, so later getters return
        // it instead of null.
        if (linkerCommandFile == null) {
            linkerCommandFile = Path.EMPTY;
            CCSInitializerCommand.setLinkerCommandFile(linkerCommandFile, arguments);
        }

        if (runtimeSupportLibrary == null) {
            runtimeSupportLibrary = Path.EMPTY;
            CCSInitializerCommand.setRuntimeSupportLibrary(runtimeSupportLibrary, arguments);
        }

        // The finally block makes saveSettings run even if a setter throws. Values set before the
        // failure are saved, and the exception still propagates.
        try {
            CCSProjectSettings.tagWithCurrentCCSVersion(project);
            CCSProjectSettings.setDevice(project, device.getId(), false);
            CCSProjectSettings.setISAFamily(project, device.getISAFamily(), false);
            CCSProjectSettings.setEndianness(project, endianness, false);
            CCSProjectSettings.setCodegenToolVersion(
                    project, codegenToolVersion.toString(), false);
            // Only ELF records true. Every other format, including the COFF default, records
            // false.
            CCSProjectSettings.setIsElfFormat(
                    project, outputFormat == ICommonTypes.OutputFormat.ELF, false);
            CCSProjectSettings.setConnection(project, connection, false);

            // Only executable output types get the linker command file and runtime library. For
            // other types, the defaults put into the map are never written to the settings.
            if (outputType.isSubTypeOf(OutputType.EXECUTABLE)) {
                CCSProjectSettings.setLinkerCommandFile(project, linkerCommandFile, false);
                CCSProjectSettings.setRTSLibrary(project, runtimeSupportLibrary, false);
            }

            Set<String> createSlaveProjects =
                    CCSInitializerCommand.getCreateSlaveProjects(arguments);
            if (createSlaveProjects != null) {
                CCSProjectSettings.setCreateSlaveProjects(project, createSlaveProjects);
            }

            // Only a true flag is written. False leaves the project's existing setting untouched
            // rather than clearing it.
            if (CCSInitializerCommand.getIgnoreDefaultDeviceSettings(arguments)) {
                CCSProjectSettings.INSTANCE.setIgnoreDefaultDeviceSettings(project, true);
            }
            if (CCSInitializerCommand.getIgnoreDefaultCCSSettings(arguments)) {
                CCSProjectSettings.INSTANCE.setIgnoreDefaultCCSSettings(project, true);
            }
        } finally {
            CCSProjectSettings.INSTANCE.saveSettings(project);
        }

        /* Disable code analysis on the project. */
        ProjectCoreUtils.disableCodan(project);
    }
}
