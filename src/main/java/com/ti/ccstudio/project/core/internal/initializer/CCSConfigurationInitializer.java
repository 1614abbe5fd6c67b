/*
 * Builds and updates the managed-build configurations of a project for a chosen device, device
 * core, codegen tool version and output type, then carries build options over from an older source
 * configuration. doCollectInitializerArguments fills in argument values the caller left out,
 * taking them from the existing configuration. doPreInitialize checks that a device and a matching
 * codegen tool exist. doInitializeConfiguration creates the tool chain and tools, stores the
 * settings and copies device files into the project. The option hooks then set device, default and
 * remaining option values and convert copied ids, literals and values. Two fields carry state
 * between calls. newlyImportedDeviceFiles is cleared and filled by doInitializeConfiguration and
 * read by the post-processing that doPostInitialize runs, so both must run on the same instance in
 * that order. defaultBuildOptionSettings is filled only for the length of a doCopyBuildOptions
 * call.
 */
package com.ti.ccstudio.project.core.internal.initializer;

import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.EnumeratedOptionValueMetadata;
import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.OptionMetadata;
import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.buildmodel.CodegenToolType;
import com.ti.ccstudio.devicemodel.ACPUProperties.FileToCopyDirective;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.legacy.LegacyProjectImporter;
import com.ti.ccstudio.project.core.internal.options.OutputFileOptionValueHandler;
import com.ti.ccstudio.project.core.internal.settings.CCSConfigurationSettings;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;
import com.ti.common.core.ICommonTypes.DeviceFamily;
import com.ti.common.core.ICommonTypes.Endianness;
import com.ti.common.core.ICommonTypes.OutputFormat;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.CommonProjectCorePlugin.OptionMigrationRule;
import com.ti.common.project.core.internal.initializer.AConfigurationInitializer;
import com.ti.common.project.core.internal.initializer.AOptionCopierDelegate;
import com.ti.common.project.core.internal.initializer.CTIInitializerCommand;
import com.ti.common.project.core.internal.model.ModelChangeLogger;
import com.ti.common.project.core.internal.options.ToolArgumentParser;
import com.ti.common.project.core.internal.options.ToolArgumentParser.Arg;
import com.ti.common.project.core.templates.IProjectTemplate.CustomToolData;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.core.util.CTIProjectCoreUtils.StreamReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Tool;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

/**
 * Common configuration initializer for CCS projects.
 */
public class CCSConfigurationInitializer extends AConfigurationInitializer
{
    /**
     * Maps each option of the source tool to the device-specified default values found for it.
     * doCopyBuildOptions fills it on entry and clears it in its finally block.
     * doConvertOptionValue reads it to drop values that only repeat a device default. Outside a
     * doCopyBuildOptions call the map is empty, so every lookup returns null and no filtering
     * happens.
     */
    private final Map<IOption, Set<String>> defaultBuildOptionSettings = new HashMap<IOption, Set<String>>();

    /**
     * Holds the project files that importDeviceFile actually created during the current
     * doInitializeConfiguration run; the set is cleared at the start of that run. Files that
     * already existed are reused but never added. The post-processing steps mark a file "exclude
     * from build" in other configurations only when it is in this set.
     */
    private final Set<IFile> newlyImportedDeviceFiles = new HashSet<IFile>();

    /**
     * Model-change logger wrapper.
     */
    private ModelChangeLogger projectLog;

    /**
     * Passes the description to the base initializer, then binds the change logger to the
     * inherited project field. For that reason the logger is created only after the superclass
     * constructor has run.
     */
    public CCSConfigurationInitializer(ICConfigurationDescription configurationDescription)
    {
        super(configurationDescription);

        // Initialize model-change logger wrapper
        this.projectLog = new ModelChangeLogger(project);
    }

    /**
     * Deprecated variant that starts from a managed-build configuration instead of a description.
     * It sets up the logger the same way as the other constructor.
     */
    @SuppressWarnings("javadoc")
    @Deprecated
    public CCSConfigurationInitializer(IConfiguration configuration)
    {
        super(configuration);

        // Initialize model-change logger wrapper
        this.projectLog = new ModelChangeLogger(project);
    }

    /**
     * Completes out_args with every value the caller did not supply, taking it from
     * existingConfiguration or from the device defaults. A device already in out_args wins;
     * otherwise the existing device is used and counts as unchanged. Example: args name a device
     * whose id differs from the stored one, so hasDeviceChanged is true. The linker command file
     * and RTS library then come from the new device's defaults. If ignoreDefaultDeviceSettings is
     * set, they stay null instead.
     */
    @Override
    protected void doCollectInitializerArguments(IConfiguration existingConfiguration,
        Map<String, Object> out_args)
    {
        // Wraps the stored settings of the existing configuration. Its linker command file and RTS
        // library are reused when the device has not changed.
        CCSConfigurationSettings s_settings = new CCSConfigurationSettings(existingConfiguration);

        // These project-level flags are written into out_args at the end only when true. A false
        // value therefore never clears a true one the caller already put there.
        boolean ignoreDefaultDeviceSettings = CCSProjectSettings.INSTANCE.getIgnoreDefaultDeviceSettings(project);
        boolean ignoreDefaultCCSSettings = CCSProjectSettings.INSTANCE.getIgnoreDefaultCCSSettings(project);

        boolean hasDeviceChanged = false;

        // A caller-supplied device is kept as given. Only a missing device is filled from the
        // existing configuration.
        Device device = CCSInitializerCommand.getDevice(out_args);
        if (device == null)
        {
            device = ProjectCoreUtils.getDevice(existingConfiguration);
            CCSInitializerCommand.setDevice(device, out_args);
        }
        else
        {
            // The device counts as changed only when the caller supplied a device whose id differs
            // from the id stored in the existing configuration.
            hasDeviceChanged = !device.getId().equals(ProjectCoreUtils.getDeviceId(existingConfiguration));
        }

        // As with the device, a missing core is read from the existing configuration. A supplied
        // core is never compared or replaced.
        Cpu deviceCore = CCSInitializerCommand.getDeviceCore(out_args);
        if (deviceCore == null)
        {
            deviceCore = ProjectCoreUtils.getDeviceCore(existingConfiguration);
            CCSInitializerCommand.setDeviceCore(deviceCore, out_args);
        }

        // Carries over the SysConfig tool only when exactly one tool of that base id is present. A
        // null result, zero matches or several matches leave the flag unset in out_args.
        ITool[] sysConfigTool = CTIProjectCoreUtils.getToolsByBaseId(existingConfiguration.getToolChain(),
            "com.ti.ccstudio.buildDefinitions.baseSysConfigTool");
        if (sysConfigTool != null) if (sysConfigTool.length == 1) CCSInitializerCommand.setEnableSysConfigTool(true,
            out_args);

        // Rebuilds the custom post-build tool list from the existing tool chain. Only each tool's
        // name and command are kept; flags, input files and output files are passed as null.
        ITool[] customPostBuildTools = CTIProjectCoreUtils.getToolsByBaseId(
            existingConfiguration.getToolChain(), "com.ti.ccstudio.buildDefinitions.baseCustomPostBuildTool");
        if (customPostBuildTools != null && customPostBuildTools.length > 0)
        {
            // LinkedHashSet keeps the tool-chain order and drops entries that compare equal.
            Set<CustomToolData> customTools = new LinkedHashSet<CustomToolData>();
            for (ITool t : customPostBuildTools)
                customTools.add(new CustomToolData(t.getName(), t.getToolCommand(), null, null, null));
            CCSInitializerCommand.setCustomPostBuildTools(customTools, out_args);
        }

        // On reinitialization, both paths are set to Path.EMPTY rather than null. importDeviceFile
        // returns null for an empty path, and doInitializeRemainingBuildOptions skips an empty RTS
        // library, so neither file nor library is applied. Slave-project settings are not
        // collected in this branch.
        if (CTIInitializerCommand.getReinitializeSettings(out_args))
        {
            CCSInitializerCommand.setLinkerCommandFile(Path.EMPTY, out_args);
            CCSInitializerCommand.setRuntimeSupportLibrary(Path.EMPTY, out_args);
        }
        else
        {
            // A linker command file the caller supplied is left alone; only null is filled in.
            IPath linkerCommandFile = CCSInitializerCommand.getLinkerCommandFile(out_args);
            if (linkerCommandFile == null)
            {
                // With an unchanged device, the file already stored in the configuration is kept.
                if (!hasDeviceChanged)
                {
                    CCSInitializerCommand.setLinkerCommandFile(s_settings.getLinkerCommandFile(), out_args);
                }
                else if (!ignoreDefaultDeviceSettings)
                {
                    // ProjectAttributes is built from out_args after the device and core were
                    // written above, so the default is computed for the new device.
                    CCSInitializerCommand.setLinkerCommandFile(device.getDefaultLinkerCommandFile(ProjectAttributes.createFrom(out_args)), out_args);
                }
            }

            IPath runtimeSupportLibrary = CCSInitializerCommand.getRuntimeSupportLibrary(out_args);
            if (runtimeSupportLibrary == null)
            {
                if (!hasDeviceChanged)
                {
                    CCSInitializerCommand.setRuntimeSupportLibrary(s_settings.getRuntimeSupportLibrary(), out_args);
                }
                else if (!ignoreDefaultDeviceSettings)
                {
                    // The tool version in args takes priority over the configuration's current
                    // codegen version. That version decides, through supportsAutoRts, which kind
                    // of default RTS library the device reports.
                    Version toolVersion = CTIInitializerCommand.getToolVersion(out_args);
                    if (toolVersion == null) toolVersion = ProjectCoreUtils.getCodegenVersion(existingConfiguration);
                    CCSInitializerCommand.setRuntimeSupportLibrary(
                        device.getDefaultRuntimeSupportLibrary(ProjectAttributes.createFrom(out_args),
                            ProjectCoreUtils.supportsAutoRts(device.getISAFamily(), toolVersion)), out_args);
                }
            }

            // Slave-project names come from the project settings and are copied only when they are
            // non-null.
            Set<String> createSlaveProjects = CCSProjectSettings.getCreateSlaveProjects(project);
            if (createSlaveProjects != null) CCSInitializerCommand.setCreateSlaveProjects(
                createSlaveProjects, out_args);
        }

        // Puts the project-level flag into out_args so later hooks, such as
        // doInitializeDeviceSpecifiedBuildOptions, can read it from args alone.
        if (ignoreDefaultDeviceSettings)
        {
            CCSInitializerCommand.setIgnoreDefaultDeviceSettings(true, out_args);
        }

        // Same as above for the project-level flag that suppresses the default CCS option values.
        if (ignoreDefaultCCSSettings)
        {
            CCSInitializerCommand.setIgnoreDefaultCCSSettings(true, out_args);
        }
    }

    /**
     * Returns false to report a fatal problem and true otherwise. Checks run only when a source
     * configuration exists; for a brand-new configuration it returns true without looking up the
     * device or tool.
     */
    @Override
    protected boolean doPreInitialize(Map<String, Object> args, IConfiguration s_configuration)
    {
        if (s_configuration != null)
        {
            CCSConfigurationSettings s_settings = new CCSConfigurationSettings(s_configuration);

            Device device = CCSInitializerCommand.getDevice(args);
            if (device == null)
            {
                // The message shows the device id stored in the source configuration, because no
                // Device object could be resolved for it.
                logError(null, NLS.bind(ProjectCoreMessages.configurationInitializer_msg_deviceNotRecognized,
                    s_settings.getDeviceId()));
                return false; // Fatal error: cannot proceed without a device
            }

            Version toolVersion = CTIInitializerCommand.getToolVersion(args);
            // Finds an installed codegen tool for the device's ISA family and the requested
            // version, which may be null.
            CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(
                device.getISAFamily(), toolVersion);
            if (tool == null)
            {
                logError(null, NLS.bind(ProjectCoreMessages.configurationInitializer_msg_toolNotInstalled,
                    device.getISAFamily().getBuildToolFamilyName(),
                    ProjectCoreUtils.getCodegenVersion(s_configuration, false)));
                return false; // Fatal error: cannot proceed without a TI codegen tool
            }

            // Replaces the requested version with the version of the tool actually found. Later
            // steps that call getCodegenTool with this version then resolve to the same tool.
            CTIInitializerCommand.setToolVersion(tool.getVersion(), args);
        }

        return true; // No fatal errors
    }

    /**
     * Both steps read newlyImportedDeviceFiles, which only the preceding doInitializeConfiguration
     * fills. Linker command files are processed first, then device source files; the two steps
     * touch separate sets of files.
     */
    @Override
    protected void doPostInitialize(Map<String, ?> args, IConfiguration s_configuration)
    {
        // Update "exclude from build" state of device-specified linker command files
        postProcessDeviceLinkerCommandFiles(configuration, s_configuration, args);

        // Update "exclude from build" state of device-specified source files
        postProcessDeviceSourceFiles(configuration, s_configuration, args);
    }

    /**
     * Builds the new configuration. It picks a base tool chain from the ISA family,
     * build-definition version, output type and Debug/Release base id, then creates the tools for
     * that output type. It stores device and tool settings and imports device files. For new
     * configurations, or when the device changed, it also adds pre- and post-build steps. The
     * device from args and the resolved tool are used without null checks, so both must be
     * present.
     */
    @Override
    protected void doInitializeConfiguration(Map<String, ?> args, IConfiguration s_configuration) throws Exception
    {
        // Snapshot of the attributes in args; the tool version, endianness and output format below
        // come from it.
        final ProjectAttributes context = ProjectAttributes.createFrom(args);

        OutputTypeReference outputType = CTIInitializerCommand.getOutputType(args);
        Device device = CCSInitializerCommand.getDevice(args);
        Cpu deviceCore = CCSInitializerCommand.getDeviceCore(args);
        Version codegenToolVersion = context.toolVersion;
        Endianness endianness = context.endianness;
        OutputFormat outputFormat = context.outputFormat;
        IPath linkerCommandFile = CCSInitializerCommand.getLinkerCommandFile(args);
        IPath runtimeSupportLibrary = CCSInitializerCommand.getRuntimeSupportLibrary(args);

        // The tool found here has the same family and version that doPreInitialize resolved and
        // wrote back into args.
        ISAFamily isaFamily = device.getISAFamily();
        CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily,
            codegenToolVersion);
        CodegenToolType toolType = tool.getDefinition().getType();
        Version buildDefinitionVersion = tool.getDefinition().getVersion();

        // Starts a fresh record so post-processing only treats files created by this run as newly
        // imported.
        newlyImportedDeviceFiles.clear();

        // Forms the tool-chain type tag from the ISA family id and a suffix from the
        // build-definition version. It fills the first placeholder of every tool-chain and tool id
        // built below.
        String toolChainTypeTag = isaFamily.getId() + CTIProjectCoreUtils.composeVersionSuffix(buildDefinitionVersion);
        String toolChainTag = null;
        String compilerToolTag = null;
        String linkerToolTag = null;

        // The suffix of the root superclass id selects Debug or Release tags. Only ".Default",
        // ".Debug", ".debug" and ".Release" select a tag; any other suffix leaves the tags null.
        final String configurationBaseId = CTIProjectCoreUtils.getRootSuperClass(configuration).getId();

        // Set the artifact name/extension
        configuration.setArtifactName(configuration.getManagedProject().getDefaultArtifactName());
        // Example: an executable whose base id ends in ".Debug" gets toolChainTag
        // "exe.DebugToolchain". The tool-chain id then becomes
        // "com.ti.ccstudio.buildDefinitions.<type tag>.exe.DebugToolchain".
        if (outputType.isSubTypeOf(OutputType.EXECUTABLE))
        {
            configuration.setArtifactExtension(toolType.getDefaultExecutableExtension());

            if (configurationBaseId.endsWith(".Default")
                || (configurationBaseId.endsWith(".Debug") || configurationBaseId.endsWith(".debug")))
            {
                toolChainTag = "exe.DebugToolchain";
                compilerToolTag = "exe.compilerDebug";
                linkerToolTag = "exe.linkerDebug";
            }
            else if (configurationBaseId.endsWith(".Release"))
            {
                toolChainTag = "exe.ReleaseToolchain";
                compilerToolTag = "exe.compilerRelease";
                linkerToolTag = "exe.linkerRelease";
            }
        }
        else if (outputType.isSubTypeOf(OutputType.STATIC_LIBRARY))
        {
            // Static libraries use the librarian tools in place of linkers and the tool type's
            // default library extension.
            configuration.setArtifactExtension(toolType.getDefaultStaticLibraryExtension());

            if (configurationBaseId.endsWith(".Default")
                || (configurationBaseId.endsWith(".Debug") || configurationBaseId.endsWith(".debug")))
            {
                toolChainTag = "libraryDebugToolchain";
                compilerToolTag = "library.compilerDebug";
                linkerToolTag = "library.librarianDebug";
            }
            else if (configurationBaseId.endsWith(".Release"))
            {
                toolChainTag = "library.ReleaseToolchain";
                compilerToolTag = "library.compilerRelease";
                linkerToolTag = "library.librarianRelease";
            }
        }
        else if (outputType.isSubTypeOf(OutputType.SYSTEM))
        {
            // SYSTEM outputs reuse the executable tool-chain tags but set no compiler or linker
            // tag and no artifact extension.
            if (configurationBaseId.endsWith(".Default")
                || (configurationBaseId.endsWith(".Debug") || configurationBaseId.endsWith(".debug")))
            {
                toolChainTag = "exe.DebugToolchain";
            }
            else if (configurationBaseId.endsWith(".Release"))
            {
                toolChainTag = "exe.ReleaseToolchain";
            }
        }

        // Create tool-chain
        String toolChainId = MessageFormat.format("com.ti.ccstudio.buildDefinitions.{0}.{1}",
            toolChainTypeTag, toolChainTag);
        // Looks up the extension tool chain by id and creates a child of it in this configuration
        // with a generated id. The final false marks the child as a non-extension element.
        IToolChain baseToolChain = ManagedBuildManager.getExtensionToolChain(toolChainId);
        IToolChain toolChain = configuration.createToolChain(baseToolChain,
            CTIProjectCoreUtils.generateChildId(baseToolChain), baseToolChain.getName(), false);

        // Set build directory
        configuration.getEditableBuilder().setBuildPath(CTIProjectCoreUtils.createMacroRef("BuildDirectory"));

        // Initialize CCS settings
        final CCSConfigurationSettings settings = new CCSConfigurationSettings(configuration);
        // These settings are stored on the new configuration and are later read back through
        // ProjectCoreUtils, for example to compute hasDeviceChanged below.
        settings.setDeviceId(device.getId());
        settings.setDeviceCore(deviceCore);
        settings.setEndianness(endianness);
        settings.setCodegenToolVersion(codegenToolVersion);
        settings.setOutputFormat(outputFormat);
        // Only a configuration created without a source gets the version tag. Converted
        // configurations keep whatever tag they already carry.
        if (s_configuration == null)
        {
            // Tag new configurations with the current CCS MBS version
            settings.tagWithCurrentCCSMBSVersion();
        }

        // Import linker command files (if executable)
        if (outputType.isSubTypeOf(OutputType.EXECUTABLE))
        {
            // The stored value is the imported file's project-relative path, not the path given in
            // args. When the import returns null (empty path or missing file), no linker command
            // file setting is written. The RTS library is stored either way, even when it is null
            // or empty.
            IFile linkerCommandFileResource = importDeviceLinkerCommandFile(linkerCommandFile, project,
                context, device, tool);
            if (linkerCommandFileResource != null)
                settings.setLinkerCommandFile(linkerCommandFileResource.getProjectRelativePath());
            settings.setRuntimeSupportLibrary(runtimeSupportLibrary);
        }

        // Variables required by the project
        Set<String> requiredVariables = CCSInitializerCommand.getRequiredVariables(args);
        // Required variables and link order are stored only when args carry them.
        if (requiredVariables != null) settings.setRequiredVariables(requiredVariables);
        List<String> linkOrder = CCSInitializerCommand.getLinkOrder(args);
        if (linkOrder != null) settings.setLinkOrder(linkOrder);

        // Create compiler/linker/archiver/hex/objcopy tools
        if (outputType.isSubTypeOf(OutputType.EXECUTABLE) || outputType.isSubTypeOf(OutputType.STATIC_LIBRARY))
        {
            // The tool type decides which tool tags apply for the chosen compiler and linker tags.
            // Each tag is formatted into an extension tool id under the same type tag. A missing
            // extension tool is not checked here.
            for (String toolTag : toolType.getApplicableToolTags(compilerToolTag, linkerToolTag))
            {
                final String toolId = MessageFormat.format("com.ti.ccstudio.buildDefinitions.{0}.{1}",
                    toolChainTypeTag, toolTag);
                final ITool baseTool = ManagedBuildManager.getExtensionTool(toolId);
                toolChain.createTool(baseTool, CTIProjectCoreUtils.generateChildId(baseTool), baseTool.getName(),
                    false);
            }

            // Hex and objcopy tools exist only for executables. An unknown extension id is skipped
            // through the null check below.
            if (outputType.isSubTypeOf(OutputType.EXECUTABLE)) for (String toolTag : new String[] {"hex",
                "objcopy"})
            {
                if ("hex".equals(toolTag))
                {
                    // Omit hex utility if not supported by the codegen tool
                    if (!tool.supportsHexUtility()) continue;
                }

                final String toolId = MessageFormat.format("com.ti.ccstudio.buildDefinitions.{0}.{1}",
                    toolChainTypeTag, toolTag);
                final ITool baseTool = ManagedBuildManager.getExtensionTool(toolId);
                if (baseTool != null)
                {
                    ITool t_hexTool = toolChain.createTool(baseTool, CTIProjectCoreUtils.generateChildId(baseTool),
                        baseTool.getName(), false);
                    // For a converted configuration, a secondary tool enabled in the source tool
                    // chain is also enabled in the new one.
                    if (s_configuration != null)
                    {
                        ITool s_hexTool = CTIProjectCoreUtils.getHexTool(s_configuration.getToolChain(), toolTag);
                        if (CTIProjectCoreUtils.isSecondaryToolEnabled(s_hexTool))
                            CTIProjectCoreUtils.enableSecondaryTool(configuration, t_hexTool);
                    }
                }
            }

            // Create SysConfig tool
            if (CCSInitializerCommand.getEnableSysConfigTool(args) == Boolean.TRUE)
            {
                // Runs only when the argument is the Boolean.TRUE instance; it is compared by
                // identity, and an unset value (null) creates no tool.
                ITool baseTool = ManagedBuildManager.getExtensionTool("com.ti.ccstudio.buildDefinitions.sysConfig");
                toolChain.createTool(baseTool, CTIProjectCoreUtils.generateChildId(baseTool), baseTool.getName(),
                    false);
            }

            // Custom post-build tools are added for executables only
            if (outputType.isSubTypeOf(OutputType.EXECUTABLE))
            {
                // Numbers unnamed custom tools in order. Example: the second tool without a name
                // becomes "<base tool name> 2". Named tools do not advance the counter.
                int nameDisambiguationCount = 1;
                for (CustomToolData customToolData : CCSInitializerCommand.getCustomPostBuildTools(args))
                {
                    // A null list of applicable configurations means the tool applies to every
                    // configuration. Otherwise the tool is skipped unless the current
                    // configuration's name is listed.
                    if (customToolData.applicableConfigurations == null) ;
                    else if (!customToolData.applicableConfigurations.contains(configuration.getName())) continue;

                    ITool baseTool = ManagedBuildManager.getExtensionTool(
                        "com.ti.ccstudio.buildDefinitions.customPostBuildTool");
                    ITool customTool = toolChain.createTool(baseTool,
                        CTIProjectCoreUtils.generateChildId(baseTool), baseTool.getName(), false);

                    String toolName = customToolData.name;
                    if (toolName == null || toolName.isEmpty())
                        toolName = baseTool.getName() + ' ' + (nameDisambiguationCount++);

                    ((Tool)customTool).setName(toolName);
                    // The command is quoted before it is stored. Flags, inputs and outputs go into
                    // the tool's tagged options, and the tool is enabled as a secondary tool.
                    customTool.setToolCommand(CTIProjectCoreUtils.quote(customToolData.command));
                    CTIProjectCoreUtils.setBuildOption(customTool,
                        CTIProjectCoreUtils.getOptionByTag(customTool, "OTHER_FLAGS"), customToolData.flags);
                    CTIProjectCoreUtils.setBuildOption(customTool,
                        CTIProjectCoreUtils.getOptionByTag(customTool, "INPUT_FILES"), customToolData.inputFiles);
                    CTIProjectCoreUtils.setBuildOption(customTool,
                        CTIProjectCoreUtils.getOptionByTag(customTool, "OUTPUT_FILES"),
                        customToolData.outputFiles);

                    CTIProjectCoreUtils.enableSecondaryTool(configuration, customTool);
                }
            }

            // Set target-tool
            ITool targetTool = null;
            // The archiver is the target tool for static libraries and the linker for executables.
            // This tells the tool chain which tool produces the final artifact.
            if (outputType.isSubTypeOf(OutputType.STATIC_LIBRARY))
            {
                targetTool = CTIProjectCoreUtils.getArchiverTool(toolChain);
            }
            else
            {
                targetTool = CTIProjectCoreUtils.getLinkerTool(toolChain);
            }

            toolChain.setTargetToolIds(targetTool.getId());
        }
        else if (outputType.isSubTypeOf(OutputType.SYSTEM))
        {
            // Create SysConfig tool
            ITool baseTool = ManagedBuildManager.getExtensionTool("com.ti.ccstudio.buildDefinitions.sysConfig");
            // A SYSTEM configuration always gets a SysConfig tool, and that tool becomes the
            // target tool.
            ITool sysConfigTool = toolChain.createTool(baseTool, CTIProjectCoreUtils.generateChildId(baseTool),
                baseTool.getName(), false);
            toolChain.setTargetToolIds(sysConfigTool.getId());

            // Create optishare tool
            if (codegenToolVersion.toolChain == ToolChain.TICLANG)
            {
                // The optiShare tool is created only for the TICLANG tool chain. It is enabled
                // only when the argument is the Boolean.TRUE instance; otherwise it exists but
                // stays disabled.
                ITool optiShareBaseTool = ManagedBuildManager.getExtensionTool(
                    "com.ti.ccstudio.buildDefinitions.optiShare");
                ITool optiShareTool = toolChain.createTool(optiShareBaseTool,
                    CTIProjectCoreUtils.generateChildId(optiShareBaseTool), optiShareBaseTool.getName(), false);

                if (CCSInitializerCommand.getEnableOptiShareTool(args) == Boolean.TRUE)
                    CTIProjectCoreUtils.enableSecondaryTool(configuration, optiShareTool);
            }
        }

        // Compares the device id of the source configuration with the id just stored on the new
        // one. If the source device cannot be resolved or its id is null, the device counts as
        // unchanged.
        boolean hasDeviceChanged = false;
        if (s_configuration != null)
        {
            String s_deviceId = ProjectCoreUtils.getDeviceId(s_configuration);
            Device s_device = ProjectCoreUtils.getDevice(s_configuration);
            if (s_device != null && s_deviceId != null)
                if (!s_deviceId.equals(ProjectCoreUtils.getDeviceId(configuration))) hasDeviceChanged = true;
        }

        // Enable parallel build for new executable/library configurations
        if (s_configuration == null
            && (outputType.isSubTypeOf(OutputType.EXECUTABLE) || outputType.isSubTypeOf(OutputType.STATIC_LIBRARY)))
        {
            // Only new configurations with executable or static-library output get parallel build;
            // converted ones keep the builder state they were created with.
            configuration.getEditableBuilder().setParallelBuildOn(true);
        }

        // Device files and build steps are applied only to brand-new configurations or after a
        // device change, so reinitializing the same device keeps existing steps.
        if (s_configuration == null || hasDeviceChanged)
        {
            // This checks for exactly EXECUTABLE, not its subtypes as isSubTypeOf does elsewhere,
            // so only that exact output type imports device source files.
            if (outputType.getReference() == OutputType.EXECUTABLE)
            {
                // Import device-specified source files (if executable)
                for (FileToCopyDirective ftc : device.getFilesToCopyDirective(context))
                    importDeviceSourceFile(ftc.path, project, context, device);
            }

            // Create pre-build steps
            final List<String> preBuildSteps = device.getPreBuildSteps(context);
            if (preBuildSteps != null && !preBuildSteps.isEmpty())
            {
                // Each step is followed by a semicolon. Example: steps ["a", "b"] become "a;b;".
                StringBuilder sb = new StringBuilder();
                for (String step : preBuildSteps)
                    sb.append(step + ';');
                configuration.setPrebuildStep(sb.toString());
            }

            // Create post-build steps
            final List<String> postBuildSteps = device.getPostBuildSteps(context);
            if (postBuildSteps != null && !postBuildSteps.isEmpty())
            {
                StringBuilder sb = new StringBuilder();
                for (String step : postBuildSteps)
                    sb.append(step + ';');
                // Joined the same way as the pre-build steps, for example "x;" for a single step.
                configuration.setPostbuildStep(sb.toString());
            }
        }
    }

    /**
     * Applies the device's default option lines to each tool of the new tool chain. It is skipped
     * for output types other than executable, static library or system, and when the device
     * defaults are to be ignored.
     */
    @Override
    protected void doInitializeDeviceSpecifiedBuildOptions(Map<String, ?> args)
    {
        final OutputTypeReference outputType = CTIInitializerCommand.getOutputType(args);

        if (!outputType.isSubTypeOf(OutputType.EXECUTABLE) && !outputType.isSubTypeOf(
            OutputType.STATIC_LIBRARY) && !outputType.isSubTypeOf(OutputType.SYSTEM)) return;
        if (CCSInitializerCommand.getIgnoreDefaultDeviceSettings(args)) return;

        Device device = CCSInitializerCommand.getDevice(args);

        // Get tools
        ITool compilerTool = CTIProjectCoreUtils.getCompilerTool(configuration.getToolChain());
        // Any of these lookups may return null when the tool chain lacks that tool.
        // processOptionSettingsLine ignores a null tool.
        ITool linkerTool = CTIProjectCoreUtils.getLinkerTool(configuration.getToolChain());
        ITool hexTool = CTIProjectCoreUtils.getHexTool(configuration.getToolChain());
        ITool objcopyTool = CTIProjectCoreUtils.getObjcopyTool(configuration.getToolChain());
        ITool optiShareTool = CTIProjectCoreUtils.getOptiShareTool(configuration.getToolChain());

        // Process build-option settings
        processOptionSettingsLines(device.getDefaultCompilerBuildOptions(configuration), compilerTool);
        processOptionSettingsLines(device.getDefaultLinkerBuildOptions(configuration), linkerTool);
        processOptionSettingsLines(device.getDefaultHexBuildOptions(configuration), hexTool);
        processOptionSettingsLines(device.getDefaultObjcopyBuildOptions(configuration), objcopyTool);
        processOptionSettingsLines(device.getDefaultOptiShareBuildOptions(configuration), optiShareTool);
    }

    /**
     * Sets the default options of a new configuration according to the tool chain kind (TI,
     * TICLANG or GNU), the Debug/Release suffix and the ignore-default-CCS-settings flag. A
     * BuildException is caught per tool: one failing setting skips the rest of that tool's
     * settings and is logged, and the next tool continues.
     */
    @Override
    protected void doInitializeNewProjectBuildOptions(Map<String, ?> args)
    {
        final OutputTypeReference outputType = CTIInitializerCommand.getOutputType(args);

        if (!outputType.isSubTypeOf(OutputType.EXECUTABLE) && !outputType.isSubTypeOf(
            OutputType.STATIC_LIBRARY) && !outputType.isSubTypeOf(OutputType.SYSTEM)) return;

        Device device = CCSInitializerCommand.getDevice(args);
        final DeviceFamily deviceFamily = device.getISAFamily().toCommonType();
        final ToolChain toolChain = CTIProjectCoreUtils.getToolChain(configuration);

        final String configurationBaseId = CTIProjectCoreUtils.getRootSuperClass(configuration).getId();

        // Set options of compiler tools
        final ITool[] compilerTools = CTIProjectCoreUtils.getCompilerTools(configuration.getToolChain());
        if (compilerTools != null) for (ITool compilerTool : compilerTools)
        {
            try
            {
                if (toolChain == ToolChain.TI)
                {
                    // Unlike the tool-chain selection, only ".Debug" counts here; ".Default" and
                    // ".debug" configurations get no debugging-model setting.
                    if (configurationBaseId.endsWith(".Debug"))
                    {
                        CTIProjectCoreUtils.setBuildOption(compilerTool,
                            ProjectCoreUtils.getDebuggingModelOption(compilerTool), "*.SYMDEBUG__DWARF");
                    }

                    // Skipped while a legacy project is being imported, so that import does not
                    // get warning 225 added.
                    if (!LegacyProjectImporter.importingLegacyProject(args))
                    {   // Set diagnostic warning 225, if not importing a legacy CCS project
                        CTIProjectCoreUtils.setBuildOption(compilerTool,
                            ProjectCoreUtils.getDiagWarningOption(compilerTool), "225");
                    }

                    CTIProjectCoreUtils.setBuildOption(compilerTool,
                        ProjectCoreUtils.getDisplayErrorNumberOption(compilerTool), true);
                    CTIProjectCoreUtils.setBuildOption(compilerTool,
                        ProjectCoreUtils.getDiagnosticWrapOption(compilerTool), "*.off");

                    if (!CCSInitializerCommand.getIgnoreDefaultCCSSettings(args))
                    {
                        IOption includePathOption = ProjectCoreUtils.getIncludePathOption(compilerTool);
                        if (includePathOption != null)
                        {
                            // Merges into the existing include paths. The LinkedHashSet keeps
                            // their order and appends each macro only if it is absent. Example:
                            // ["a"] becomes ["a", PROJECT_ROOT ref, CG_TOOL_ROOT/include ref];
                            // running it again adds nothing.
                            Set<String> value = new LinkedHashSet<String>(
                                (List<String>)includePathOption.getValue());
                            value.add(CTIProjectCoreUtils.createMacroRef("PROJECT_ROOT"));
                            value.add(CTIProjectCoreUtils.createMacroRef("CG_TOOL_ROOT", "include"));
                            CTIProjectCoreUtils.setBuildOption(compilerTool, includePathOption,
                                value.toArray(new String[value.size()]));
                        }
                        
                        // The power-advice option is set only for the MSP430 and MSP432 families.
                        if (deviceFamily == DeviceFamily.MSP430 || deviceFamily == DeviceFamily.MSP432)
                        {
                            CTIProjectCoreUtils.setBuildOption(compilerTool,
                                ProjectCoreUtils.getPowerAdviceOption(compilerTool), "all");                            
                        }
                    }

                    // When default CCS settings are ignored, Release configurations get the
                    // "_none" optimization literal instead of a level.
                    if (CCSInitializerCommand.getIgnoreDefaultCCSSettings(args))
                    {
                        if (configurationBaseId.endsWith(".Release"))
                        {
                            CTIProjectCoreUtils.setBuildOption(compilerTool,
                                CTIProjectCoreUtils.getOptionByTag(compilerTool, "OPT_LEVEL"), "*._none");
                        }
                    }
                }
                else if (toolChain == ToolChain.TICLANG)
                {
                    // The TICLANG branch uses the GENERATE_DWARF_DEBUG option tag rather than the
                    // debugging-model option of the TI branch.
                    if (configurationBaseId.endsWith(".Debug"))
                    {
                        CTIProjectCoreUtils.setBuildOption(compilerTool,
                            CTIProjectCoreUtils.getOptionByTag(compilerTool, "GENERATE_DWARF_DEBUG"),
                            "*.G_LOWERCASE");
                    }

                    if (!CCSInitializerCommand.getIgnoreDefaultCCSSettings(args))
                    {
                        IOption includePathOption = ProjectCoreUtils.getIncludePathOption(compilerTool);
                        if (includePathOption != null)
                        {
                            // Same merge as in the TI branch, but the second entry is the
                            // CG_TOOL_INCLUDE_PATH macro.
                            Set<String> value = new LinkedHashSet<String>(
                                (List<String>)includePathOption.getValue());
                            value.add(CTIProjectCoreUtils.createMacroRef("PROJECT_ROOT"));
                            value.add(CTIProjectCoreUtils.createMacroRef("CG_TOOL_INCLUDE_PATH"));
                            CTIProjectCoreUtils.setBuildOption(compilerTool, includePathOption,
                                value.toArray(new String[value.size()]));
                        }
                        
                        // The assembler-specific flag is added only for the ARM and MSP432
                        // families.
                        if (deviceFamily == DeviceFamily.ARM || deviceFamily == DeviceFamily.MSP432)
                        {
                            CTIProjectCoreUtils.setBuildOption(compilerTool,
                                CTIProjectCoreUtils.getOptionByTag(compilerTool, "ASM_SPECIFIC_FLAGS"),
                                "[asm: -xti-asm]");                            
                        }

                        // The default optimization literal is "*.g" for Debug and "*.s" for
                        // Release; other suffixes keep the tool's default.
                        if (configurationBaseId.endsWith(".Debug"))
                        {
                            CTIProjectCoreUtils.setBuildOption(compilerTool,
                                CTIProjectCoreUtils.getOptionByTag(compilerTool, "OPT_LEVEL"), "*.g");
                        }
                        else if (configurationBaseId.endsWith(".Release"))
                        {
                            CTIProjectCoreUtils.setBuildOption(compilerTool,
                                CTIProjectCoreUtils.getOptionByTag(compilerTool, "OPT_LEVEL"), "*.s");
                        }
                    }

                    if (CCSInitializerCommand.getIgnoreDefaultCCSSettings(args))
                    {
                        if (configurationBaseId.endsWith(".Release"))
                        {
                            CTIProjectCoreUtils.setBuildOption(compilerTool,
                                CTIProjectCoreUtils.getOptionByTag(compilerTool, "OPT_LEVEL"), "*._none");
                        }
                    }
                }
                else if (toolChain == ToolChain.GNU)
                {
                    // Debug GNU configurations get debug info, strict DWARF and the "*.3" DWARF
                    // version literal, whether or not defaults are ignored.
                    if (configurationBaseId.endsWith(".Debug"))
                    {
                        CTIProjectCoreUtils.setBuildOption(compilerTool,
                            CTIProjectCoreUtils.getOptionByTag(compilerTool, "DEBUG"), true);
                        CTIProjectCoreUtils.setBuildOption(compilerTool,
                            CTIProjectCoreUtils.getOptionByTag(compilerTool, "STRICT_DWARF"), true);
                        CTIProjectCoreUtils.setBuildOption(compilerTool,
                            CTIProjectCoreUtils.getOptionByTag(compilerTool, "DWARF_VERSION"), "*.3");
                    }

                    if (!CCSInitializerCommand.getIgnoreDefaultCCSSettings(args))
                    {
                        IOption includePathOption = ProjectCoreUtils.getIncludePathOption(compilerTool);
                        if (includePathOption != null)
                        {
                            Set<String> value = new LinkedHashSet<String>(
                                (List<String>)includePathOption.getValue());
                            value.add(CTIProjectCoreUtils.createMacroRef("PROJECT_ROOT"));
                            value.add(CTIProjectCoreUtils.createMacroRef("CG_TOOL_INCLUDE_PATH"));
                            CTIProjectCoreUtils.setBuildOption(compilerTool, includePathOption,
                                value.toArray(new String[value.size()]));
                        }

                        // Unlike the TICLANG branch, every GNU device family gets this assembler
                        // flag.
                        CTIProjectCoreUtils.setBuildOption(compilerTool,
                            CTIProjectCoreUtils.getOptionByTag(compilerTool, "ASM_SPECIFIC_FLAGS"),
                            "[asm: -xassembler-with-cpp]");

                        if (configurationBaseId.endsWith(".Debug"))
                        {
                            CTIProjectCoreUtils.setBuildOption(compilerTool,
                                CTIProjectCoreUtils.getOptionByTag(compilerTool, "OPT_LEVEL"),
                                "*.OPT_FOR_DEBUG");
                        }
                        else if (configurationBaseId.endsWith(".Release"))
                        {
                            CTIProjectCoreUtils.setBuildOption(compilerTool,
                                CTIProjectCoreUtils.getOptionByTag(compilerTool, "OPT_LEVEL"), "*.OPT_FOR_SPACE");
                        }
                    }

                    if (CCSInitializerCommand.getIgnoreDefaultCCSSettings(args))
                    {
                        if (configurationBaseId.endsWith(".Release"))
                        {
                            CTIProjectCoreUtils.setBuildOption(compilerTool,
                                CTIProjectCoreUtils.getOptionByTag(compilerTool, "OPT_LEVEL"), "*._none");
                        }
                    }
                }
            }
            catch (BuildException bx)
            {
                logError(compilerTool, bx);
            }
        }

        // Set options of our linker tool
        final ITool linkerTool = CTIProjectCoreUtils.getLinkerTool(configuration.getToolChain());
        // Output and map file names are derived from the artifact name. Example: artifact "app"
        // gives "app.map" and, for TI or TICLANG tool chains, "app_linkInfo.xml".
        if (linkerTool != null)
        {
            try
            {
                CTIProjectCoreUtils.setBuildOption(linkerTool, ProjectCoreUtils.getOutputFileOption(linkerTool),
                    OutputFileOptionValueHandler.composeOutputFileName(configuration, linkerTool));

                CTIProjectCoreUtils.setBuildOption(linkerTool, ProjectCoreUtils.getMapFileOption(linkerTool),
                    configuration.getArtifactName() + ".map");

                if (toolChain == ToolChain.TI || toolChain == ToolChain.TICLANG)
                {
                    CTIProjectCoreUtils.setBuildOption(linkerTool,
                        ProjectCoreUtils.getXMLLinkInfoOption(linkerTool),
                        configuration.getArtifactName() + "_linkInfo.xml");

                    CTIProjectCoreUtils.setBuildOption(linkerTool,
                        ProjectCoreUtils.getDisplayErrorNumberOption(linkerTool), true);
                    CTIProjectCoreUtils.setBuildOption(linkerTool,
                        ProjectCoreUtils.getDiagnosticWrapOption(linkerTool), "*.off");

                    if (!CCSInitializerCommand.getIgnoreDefaultCCSSettings(args))
                    {
                        IOption searchPathOption = ProjectCoreUtils.getSearchPathOption(linkerTool);
                        if (searchPathOption != null)
                        {
                            // Merges the existing search paths with the tool-chain specific
                            // library and include macros. Entries already present are not
                            // duplicated.
                            Set<String> value = new LinkedHashSet<String>(
                                (List<String>)searchPathOption.getValue());

                            if (toolChain == ToolChain.TI)
                            {
                                value.add(CTIProjectCoreUtils.createMacroRef("CG_TOOL_ROOT", "lib"));
                                value.add(CTIProjectCoreUtils.createMacroRef("CG_TOOL_ROOT", "include"));
                            }
                            else if (toolChain == ToolChain.TICLANG)
                            {
                                value.add(CTIProjectCoreUtils.createMacroRef("CG_TOOL_SEARCH_PATH"));
                            }

                            CTIProjectCoreUtils.setBuildOption(linkerTool, searchPathOption,
                                value.toArray(new String[value.size()]));
                        }
                    }

                    // When defaults are ignored, library rereading is switched off for TI and
                    // TICLANG linkers.
                    if (CCSInitializerCommand.getIgnoreDefaultCCSSettings(args))
                    {
                        CTIProjectCoreUtils.setBuildOption(linkerTool,
                            CTIProjectCoreUtils.getOptionByTag(linkerTool, "REREAD_LIBS"), false);
                    }
                }
                else if (toolChain == ToolChain.GNU )
                {
                    // For GNU, the corresponding default that is switched off is library grouping.
                    if (CCSInitializerCommand.getIgnoreDefaultCCSSettings(args))
                    {
                        CTIProjectCoreUtils.setBuildOption(linkerTool,
                            CTIProjectCoreUtils.getOptionByTag(linkerTool, "GROUP_LIBS"), false);
                    }
                }
            }
            catch (BuildException bx)
            {
                logError(linkerTool, bx);
            }
        }

        // Set options of our archiver tool
        final ITool archiverTool = CTIProjectCoreUtils.getArchiverTool(configuration.getToolChain());
        if (archiverTool != null)
        {
            try
            {
                // The archiver's output name is composed the same way as the linker's, by
                // OutputFileOptionValueHandler.
                CTIProjectCoreUtils.setBuildOption(archiverTool, ProjectCoreUtils.getOutputFileOption(
                    archiverTool), OutputFileOptionValueHandler.composeOutputFileName(configuration,
                        archiverTool));
            }
            catch (BuildException bx)
            {
                logError(archiverTool, bx);
            }
        }

        // Set options of our SysConfig tool
        final ITool sysConfigTool = CTIProjectCoreUtils.getSysConfigTool(configuration.getToolChain());
        if (sysConfigTool != null)
        {
            try
            {
                // The "system" context is set only for SYSTEM outputs. Other SysConfig tools keep
                // the tool's default context.
                if (outputType.isSubTypeOf(OutputType.SYSTEM))
                {
                    CTIProjectCoreUtils.setBuildOption(sysConfigTool,
                        CTIProjectCoreUtils.getOptionByTag(sysConfigTool, "CONTEXT"), "system");
                }
            }
            catch (BuildException bx)
            {
                logError(sysConfigTool, bx);
            }
        }

        final ITool optiShareTool = CTIProjectCoreUtils.getOptiShareTool(configuration.getToolChain());
        if (optiShareTool != null)
        {
            try
            {
                // All file names derive from the artifact name. Example: "app" gives "app.out",
                // "app.map", "app.cmd", "app.info", "app_optishare.out" and
                // "app_linkInfo_optishare.xml".
                CTIProjectCoreUtils.setBuildOption(optiShareTool, ProjectCoreUtils.getOutputFileOption(
                    optiShareTool), configuration.getArtifactName() + ".out");

                CTIProjectCoreUtils.setBuildOption(optiShareTool,
                    CTIProjectCoreUtils.getOptionByTag(optiShareTool, "MAP_FILE"),
                    configuration.getArtifactName() + ".map");

                CTIProjectCoreUtils.setBuildOption(optiShareTool,
                    CTIProjectCoreUtils.getOptionByTag(optiShareTool, "CMD_FILE"),
                    configuration.getArtifactName() + ".cmd");

                CTIProjectCoreUtils.setBuildOption(optiShareTool,
                    CTIProjectCoreUtils.getOptionByTag(optiShareTool, "INFO_TABLE"),
                    configuration.getArtifactName() + ".info");

                CTIProjectCoreUtils.setBuildOption(optiShareTool,
                    CTIProjectCoreUtils.getOptionByTag(optiShareTool, "OPTIMIZED_OUTPUT_FILE"),
                    configuration.getArtifactName() + "_optishare.out");

                CTIProjectCoreUtils.setBuildOption(optiShareTool,
                    CTIProjectCoreUtils.getOptionByTag(optiShareTool, "OPTIMIZED_LINK_INFO_FILE"),
                    configuration.getArtifactName() + "_linkInfo_optishare.xml");
            }
            catch (BuildException bx)
            {
                logError(optiShareTool, bx);
            }
        }
    }

    /**
     * Sets the compiler's ABI/output-format option and appends the RTS library to the linker. Only
     * executable and static-library outputs are handled.
     */
    @Override
    protected void doInitializeRemainingBuildOptions(Map<String, ?> args, IConfiguration s_configuration)
    {
        final OutputTypeReference outputType = CTIInitializerCommand.getOutputType(args);

        if (!outputType.isSubTypeOf(OutputType.EXECUTABLE) && !outputType.isSubTypeOf(
            OutputType.STATIC_LIBRARY)) return;

        final Device device = CCSInitializerCommand.getDevice(args);
        final Version codegenToolVersion = CTIInitializerCommand.getToolVersion(args);
        final OutputFormat outputFormat = CTIInitializerCommand.getOutputFormat(args);
        final IPath runtimeSupportLibrary = CCSInitializerCommand.getRuntimeSupportLibrary(args);

        ISAFamily isaFamily = device.getISAFamily();
        // The tool is needed only to compose the RTS library reference below, and is used there
        // without a null check.
        CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily,
            codegenToolVersion);

        // Set compiler's output-format option
        final ITool compilerTool = CTIProjectCoreUtils.getCompilerTool(configuration.getToolChain());
        if (compilerTool != null)
        {
            try
            {
                // Not every compiler has an ABI option; a null result skips the output-format step
                // entirely.
                final IOption abiOption = ProjectCoreUtils.getAbiOption(compilerTool);
                if (abiOption != null)
                {
                    OptionMetadata abiOptionMetadata = ProjectCorePlugin.getDefault().getOptionMetadata(
                        abiOption);
                    // The option is written when it has no metadata or is not deprecated. It is
                    // also written when the source configuration's output format is no longer
                    // supported by the target family and version. A deprecated ABI option is
                    // therefore only touched when the old format stops being supported.
                    if ((abiOptionMetadata == null || abiOptionMetadata.deprecate == null)
                        || (s_configuration != null && !ProjectCoreUtils.supportsOutputFormat(isaFamily,
                            codegenToolVersion, CTIProjectCoreUtils.getOutputFormat(s_configuration))))
                    {
                        // Maps the chosen output format to the family's format name, then to the
                        // option's enumerated id. A null id leaves the option unchanged.
                        String literalId = abiOption.getEnumeratedId(isaFamily.getSupportedOutputFormats()
                            .get(outputFormat));
                        if (literalId != null) //new selected output format can be mapped to support literal
                            CTIProjectCoreUtils.setBuildOption(compilerTool, abiOption, literalId);
                    }
                }
            }
            catch (BuildException bx)
            {
                logError(compilerTool, bx);
            }
        }

        // Set run-time support library
        final ITool linkerTool = CTIProjectCoreUtils.getLinkerTool(configuration.getToolChain());
        if (linkerTool != null)
        {
            try
            {
                // A null or empty library, as produced by reinitialization, adds nothing.
                // Otherwise the composed reference is added with prepend false, so it goes after
                // existing entries.
                if (runtimeSupportLibrary != null && !runtimeSupportLibrary.isEmpty())
                {
                    boolean prepend = false;
                    CTIProjectCoreUtils.setBuildOption(linkerTool,
                        ProjectCoreUtils.getLibraryOption(linkerTool), tool.composeLibraryReference(
                            runtimeSupportLibrary.toString()), prepend);
                }
            }
            catch (BuildException bx)
            {
                logError(linkerTool, bx);
            }
        }
    }

    /**
     * Copies options from a source tool to the target tool through the base implementation. First
     * it records the device defaults of the source tool, so values that merely repeat a default
     * are not carried over. Then it copies a non-default USE_HW_MPY value to both compiler and
     * linker. The finally block empties the shared map even if copying throws.
     */
    @Override
    protected void doCopyBuildOptions(ITool t_tool, ITool s_tool, Map<String, ?> args,
        AOptionCopierDelegate optionCopierDelegate)
    {
        final IConfiguration s_configuration = CTIProjectCoreUtils.getConfiguration(s_tool);

        defaultBuildOptionSettings.clear();
        // Fills the shared map that doConvertOptionValue reads during the super call below.
        defaultBuildOptionSettings.putAll(getDefaultBuildSettings(s_tool));

        final boolean isLinker = "com.ti.ccstudio.buildDefinitions.baseLinkerTool".equals(
            CTIProjectCoreUtils.getRootSuperClass(s_tool).getId());

        if (isLinker)
        {
            IPath newRtsLibrary = CCSInitializerCommand.getRuntimeSupportLibrary(args);
            IPath oldRtsLibrary = CTIProjectCoreUtils.getRuntimeSupportLibrary(s_configuration);
            // When the RTS library changed, the old one must be recognised as a default so it is
            // not copied into the new linker.
            boolean hasRtsLibraryChanged = !oldRtsLibrary.equals(newRtsLibrary);

            if (hasRtsLibraryChanged)
            {
                Device device = CCSInitializerCommand.getDevice(args);
                Version codegenToolVersion = CTIInitializerCommand.getToolVersion(args);
                ISAFamily isaFamily = device.getISAFamily();
                CodegenToolDescriptor tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily,
                    codegenToolVersion);
                // Replace default library value in linker's build option map with an updated one
                String defaultRTSLibrary = tool.composeLibraryReference(oldRtsLibrary.toString());
                // Replaces whatever device defaults were recorded for the library option with only
                // the old RTS reference. Example: old "a.lib" becomes the single default, so an
                // entry equal to its reference is dropped from the copied library list.
                defaultBuildOptionSettings.put(CTIProjectCoreUtils.getLinkerLibraryOption(s_tool),
                    new HashSet<String>(Arrays.asList(new String[] {defaultRTSLibrary})));
            }
        }

        try
        {
            super.doCopyBuildOptions(t_tool, s_tool, args, optionCopierDelegate);

            try
            {
                // Copy a non-default "USE_HW_MPY" setting to both compiler and linker
                IOption s_optUseHwMpy = CTIProjectCoreUtils.getOptionByTag(s_tool, "USE_HW_MPY");
                // Acts only when the option is set on the source tool itself rather than inherited
                // from a parent.
                if (s_optUseHwMpy != null) if (s_optUseHwMpy.getOptionHolder() == s_tool)
                {
                    Object value = s_optUseHwMpy.getValue();
                    Set<String> defaultValues = defaultBuildOptionSettings.get(s_optUseHwMpy);
                    // A value is copied when no defaults are recorded for the option or the
                    // unquoted value is not among them. It is converted to its enumeration name
                    // before being set on each target tool.
                    if (defaultValues == null
                        || !defaultValues.contains(CTIProjectCoreUtils.unquote(value.toString())))
                    {
                        value = s_optUseHwMpy.getEnumName(value.toString());

                        ITool t_compilerTool = CTIProjectCoreUtils.getCompilerTool(configuration.getToolChain());
                        if (t_compilerTool != null)
                        {
                            IOption t_optUseHwMpy = CTIProjectCoreUtils.getOptionByTag(t_compilerTool,
                                "USE_HW_MPY");
                            if (t_optUseHwMpy != null)
                            {
                                CTIProjectCoreUtils.setBuildOption(t_compilerTool, t_optUseHwMpy, value);
                            }
                        }

                        ITool t_linkerTool = CTIProjectCoreUtils.getLinkerTool(configuration.getToolChain());
                        if (t_linkerTool != null)
                        {
                            IOption t_optUseHwMpy = CTIProjectCoreUtils.getOptionByTag(t_linkerTool,
                                "USE_HW_MPY");
                            if (t_optUseHwMpy != null)
                            {
                                CTIProjectCoreUtils.setBuildOption(t_linkerTool, t_optUseHwMpy, value);
                            }
                        }
                    }
                }
            }
            catch (BuildException bx)
            {
                // A BuildException here is logged and does not abort the copy that already
                // happened.
                ProjectCorePlugin.log(bx);
            }
        }
        finally
        {
            defaultBuildOptionSettings.clear();
        }
    }

    /**
     * Rewrites a source option id into the id of the target tool's option. Only tools with one of
     * the four versioned base ids are converted; others keep their id. The result is null for
     * linker command file options, and for USE_HW_MPY or DIAG_WRAP options with no target
     * counterpart.
     */
    @Override
    protected String doConvertOptionId(IOption s_option, String s_optionId, ITool t_tool, ITool s_tool)
    {
        if (!supportsVersioning(s_tool)) return s_optionId; // No version-conversion required

        ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(configuration);
        Version t_codegenVersion = ProjectCoreUtils.getCodegenVersion(configuration, false);
        // The target build-definition version is derived from the configuration's ISA family and
        // codegen version. It goes into the type token so the id matches the target tool chain.
        Version t_buildDefinitionVersion = CodegenToolDiscoveryManager.INSTANCE.getBuildDefinitionVersion(
            isaFamily, t_codegenVersion);

        List<String> tokens = splitString(s_optionId);

        // The fifth token is replaced with the target ISA family id plus the version suffix, the
        // same form as the type tag used when the tool chain was created.
        tokens.set(4, isaFamily.getId()
            + CTIProjectCoreUtils.composeVersionSuffix(t_buildDefinitionVersion));

        if ("cat".equals(tokens.get(5)))
        {
            // Drop the "cat" category tokens
            tokens.remove(5);
            // After remove(5) the list shifts left, so this call drops the token originally at
            // index 7. The original index-6 token moves to index 5, and the token from index 8
            // becomes index 6.
            tokens.remove(6);
        }

        // Index 6 is read as the option tag from here on.
        if (tokens.get(6).equals("linkerCommandFiles"))
        {
            // Linker command files are not migrated
            return null;
        }
        
        // Create modified option ID        
        String t_optionId = mergeTokens(tokens);

        // Find this option holder's counterpart in the target configuration
        IOption t_option = t_tool.getOptionBySuperClassId(t_optionId);
        // A missing counterpart yields null only for these two tags; for any other tag the
        // rewritten id is returned even though the target tool lacks that option.
        if (t_option == null) if (tokens.get(6).equals("USE_HW_MPY"))
        {
            return null; // Not migrated
        }
        else if (tokens.get(6).equals("DIAG_WRAP"))
        {
            return null; // Not migrated
        }

        return t_optionId;
    }

    /**
     * Converts one copied value in four stages. It drops values found in
     * defaultBuildOptionSettings. A deprecated target option with a chain is expanded into its
     * mapped options. A deprecated enumerated literal with a mapsTo entry is expanded the same
     * way. Finally it translates between boolean and enumerated options. Null is returned in place
     * of a value when a single value is a default, when a deprecated option or literal was
     * expanded, and in some boolean/enumerated cases.
     */
    @Override
    protected Object doConvertOptionValue(IOption t_option, IOption s_option, String s_optionId, Object value,
        ITool t_tool, ITool s_tool) throws BuildException
    {
        Set<String> defaultValues = defaultBuildOptionSettings.get(s_option);

        if (defaultValues != null)
        {
            // Example of the list case: defaults {"a"} and value ["a", "b"] give ["b"]. Entries
            // are compared after unquoting, and the result may be an empty list.
            if (value instanceof List)
            {
                // Handle multi-valued
                List<String> oldValue = (List<String>)value;
                List<String> newValue = new LinkedList<String>();
                for (String entry : oldValue)
                    if (!defaultValues.contains(CTIProjectCoreUtils.unquote(entry))) newValue.add(entry);

                value = newValue;
            }
            else
            {
                // Single-valued
                if (defaultValues.contains(CTIProjectCoreUtils.unquote(value.toString()))) return null;
            }
        }

        // Metadata is looked up for the target option, so the deprecation check applies to the
        // option being written.
        OptionMetadata optionMetadata = ProjectCorePlugin.getDefault().getOptionMetadata(t_option); 
        if (optionMetadata != null && optionMetadata.deprecate != null && optionMetadata.chain != null)
        {
            ToolArgumentParser tap = new ToolArgumentParser(optionMetadata.chain, t_tool);
            StringBuilder sb_migratedTo = new StringBuilder();

            // Each parsed argument whose option is recognised is set on the target tool, and its
            // raw flag is collected for the log note. Unrecognised arguments are skipped.
            for (Arg arg : tap.parseAll())
            {
                IOption mappedOption = arg.getOption();
                if (mappedOption != null)
                {
                    CTIProjectCoreUtils.setBuildOption(t_tool, mappedOption, arg.getValue());
                    sb_migratedTo.append(arg.getRawFlagString() + ' ');
            
                }
            }

            projectLog.logNote(t_tool, NLS.bind(
                ProjectCoreMessages.configurationInitializer_msg_deprecatedOptionMigrated, s_option.getCommand(),
                sb_migratedTo.toString().trim()));

            // The deprecated option itself receives no value; its meaning now lives in the mapped
            // options.
            return null;                
            
        }
        else
        // Handle per-literal migration
        if (s_option.getValueType() == IOption.ENUMERATED && t_option.getValueType() == IOption.ENUMERATED)
        {
            // The value is cast to String, so at this point an enumerated value must arrive as a
            // literal id string.
            EnumeratedOptionValueMetadata valueMetadata = ProjectCorePlugin.getDefault().getEnumeratedOptionValueMetadata(
                t_option, (String)value);
            if (valueMetadata != null && valueMetadata.deprecate != null && valueMetadata.getDeprecationDetails().mapsTo != null)
            {
                ToolArgumentParser tap = new ToolArgumentParser(valueMetadata.getDeprecationDetails().mapsTo, t_tool);
                StringBuilder sb_migratedTo = new StringBuilder();

                for (Arg arg : tap.parseAll())
                {
                    IOption mappedOption = arg.getOption();
                    if (mappedOption != null)
                    {
                        CTIProjectCoreUtils.setBuildOption(t_tool, mappedOption, arg.getValue());
                        sb_migratedTo.append(arg.getRawFlagString() + ' ');
                    }
                }

                projectLog.logNote(t_tool, NLS.bind(ProjectCoreMessages.configurationInitializer_msg_deprecatedOptionMigrated,
                    s_option.getEnumCommand(s_option.getStringValue()), sb_migratedTo.toString().trim()));

                return null;                
            }
        }
        
        
        // True picks the first applicable literal whose id ends with the tag registered for the
        // source command. If no tag or no literal matches, the original boolean value is returned
        // unchanged. False gives null.
        if (s_option.getValueType() == IOption.BOOLEAN && t_option.getValueType() == IOption.ENUMERATED)
        {
            if (s_option.getBooleanValue())
            {
                String onTag = CommonProjectCorePlugin.getDefault().getOptionTag(
                    CTIProjectCoreUtils.getOptionDefiningSuperClass(t_tool).getId(), s_option.getCommand());
                if (onTag != null)
                {
                    for (String literalName : t_option.getApplicableValues())
                    {
                        String literalId = t_option.getEnumeratedId(literalName);
                        if (literalId != null) if (literalId.endsWith(onTag))
                        {
                            value = literalId;
                            break;
                        }
                    }
                }
            }
            else
            {
                value = null;
            }
        }
        else if (s_option.getValueType() == IOption.ENUMERATED && t_option.getValueType() == IOption.BOOLEAN)
        {
            // The enumerated value becomes true only when its string value ends with the tag
            // registered for the target command; otherwise it becomes null.
            String onTag = CommonProjectCorePlugin.getDefault().getOptionTag(
                CTIProjectCoreUtils.getOptionDefiningSuperClass(s_tool).getId(), t_option.getCommand());
            if (onTag != null && s_option.getStringValue().endsWith(onTag))
                value = true;
            else
                value = null;
        }

        return value;
    }

    /**
     * Rewrites a source enumerated literal id to target form, with the same versioned type token
     * and category removal as doConvertOptionId. The token list is then brought to eight entries:
     * it inserts the option tag when there are seven and drops index 6 when there are nine.
     * Non-versioned tools keep the literal unchanged.
     */
    @Override
    protected String doConvertEnumeratedLiteral(IOption t_option, IOption s_option, String s_optionId,
        String literal, ITool t_tool, ITool s_tool)
    {
        if (!supportsVersioning(s_tool)) return literal; // No version-conversion required

        ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(configuration);
        Version t_codegenVersion = ProjectCoreUtils.getCodegenVersion(configuration, false);
        Version t_buildDefinitionVersion = CodegenToolDiscoveryManager.INSTANCE.getBuildDefinitionVersion(
            isaFamily, t_codegenVersion);

        List<String> tokens = splitString(literal);

        tokens.set(4, isaFamily.getId()
            + CTIProjectCoreUtils.composeVersionSuffix(t_buildDefinitionVersion));
        
        if ("cat".equals(tokens.get(5)))
        {
            // Drop the "cat" category tokens
            tokens.remove(5);
            // As in doConvertOptionId, this second removal drops the token originally at index 7
            // because the list shifted after remove(5).
            tokens.remove(6);
        }

        // For a mutex "none" literal, index 6 takes the source option's tag and index 7 becomes
        // "_none". The two removals at 8 drop the tokens originally at indexes 8 and 9.
        if (literal.contains(".mutex.none."))
        {
            tokens.set(6, extractOptionTag(s_optionId)); // Use the option tag of the source option ID
            tokens.set(7, "_none");
            tokens.remove(8);
            tokens.remove(8);
        }

        // Example: a seven-token literal gets the tag inserted at index 6, giving eight; a
        // nine-token literal loses index 6, also giving eight.
        if (tokens.size() == 7)
            tokens.add(6, extractOptionTag(s_optionId)); // Insert missing option tag
        if (tokens.size() == 9) tokens.remove(6); // Drop surplus token

        String newLiteral = mergeTokens(tokens);

        try
        {
            // When the rewritten literal has no command in the target option and ends in "tiabi",
            // the last token is replaced with "ti_arm9_abi".
            if (t_option.getEnumCommand(newLiteral).isEmpty() && // old TIABI enums
               "tiabi".equals(tokens.get(tokens.size() - 1)))
            {
                tokens.set(tokens.size() - 1, "ti_arm9_abi");
                newLiteral = mergeTokens(tokens);
            }
        }
        catch (BuildException e)
        {
        }

        return newLiteral;
    }

    /**
     * Carries the source tool's preprocessor-mode and directory-mode overrides to the target tool
     * by matching literal tags. It also adds the assembler flag for ARM and MSP432 targets. The
     * target device must resolve, since it is used without a null check.
     */
    @Override
    protected void doMigrateBuildOptions(ITool t_tool, ITool s_tool, Map<String, ?> args,
        Set<OptionMigrationRule> migrationRules) throws Exception
    {
        final IConfiguration t_configuration = CTIProjectCoreUtils.getConfiguration(t_tool);

        final Device t_device = ProjectCoreUtils.getDevice(t_configuration);
        final DeviceFamily deviceFamily = t_device.getISAFamily().toCommonType();

        // Carry over "Preprocessor Mode" override
        final IOption t_optPreprocMode = ProjectCoreUtils.getPreprocModeOption(t_tool);
        final IOption s_optPreprocMode = ProjectCoreUtils.getPreprocModeOption(s_tool);
        if (t_optPreprocMode != null && s_optPreprocMode != null)
            if (s_optPreprocMode.getOptionHolder() == s_tool)
            {
                // Only values set on the source tool itself are carried. The tag of the source
                // literal is looked up among the target option's literals.
                String s_literalTag = extractOptionTag(s_optPreprocMode.getStringValue());
                String t_literalId = CTIProjectCoreUtils.findEnumeratedLiteralIdByTag(s_literalTag,
                    t_optPreprocMode, t_tool);
                CTIProjectCoreUtils.setBuildOption(t_tool, t_optPreprocMode, t_literalId);
            }

        // Carry over "Directory Mode" override
        final IOption t_optDirectoryMode = ProjectCoreUtils.getDirectoryModeOption(t_tool);
        final IOption s_optDirectoryMode = ProjectCoreUtils.getDirectoryModeOption(s_tool);
        if (t_optDirectoryMode != null && s_optDirectoryMode != null)
            if (s_optDirectoryMode.getOptionHolder() == s_tool)
            {
                String s_literalTag = extractOptionTag(s_optDirectoryMode.getStringValue());
                String t_literalId = CTIProjectCoreUtils.findEnumeratedLiteralIdByTag(s_literalTag,
                    t_optDirectoryMode, t_tool);
                CTIProjectCoreUtils.setBuildOption(t_tool, t_optDirectoryMode, t_literalId);
            }
        
        // The same assembler flag that doInitializeNewProjectBuildOptions sets for TICLANG is
        // applied here to ARM and MSP432 targets during migration.
        if (deviceFamily == DeviceFamily.ARM || deviceFamily == DeviceFamily.MSP432)
        {
            IOption t_optAsmSpecificFlags = CTIProjectCoreUtils.getOptionByTag(t_tool, "ASM_SPECIFIC_FLAGS");
            if (t_optAsmSpecificFlags != null)
            {
                CTIProjectCoreUtils.setBuildOption(t_tool, t_optAsmSpecificFlags, "[asm: -xti-asm]");
            }
        }
    }
    
    /**
     * Runs the tool's canonicalize-options command in the build directory and parses its standard
     * output into arguments. A null command line, or empty output, gives an empty list.
     */
    @Override
    protected List<Arg> getCanonicalizedToolSettings(final ITool tool) throws Exception
    {
        String commandLine = ProjectCoreUtils.getCanonicalizeOptionsCommandLine(tool, false);
        if (commandLine == null) return Collections.emptyList();

        final String[] command = ToolArgumentParser.tokenizeCommandForJavaExec(commandLine);
        final File workingDir = CTIProjectCoreUtils.getBuildDirectory(configuration).toFile();
        // The process needs an existing working directory. After creating it, the project is
        // refreshed one level deep so the workspace sees the new folder.
        if (!workingDir.exists())
        {
            workingDir.mkdirs();
            project.refreshLocal(IResource.DEPTH_ONE, null);
        }

        // A null environment makes the child process inherit this process's environment.
        final Process proc = Runtime.getRuntime().exec(command, null, workingDir);

        final StreamReader sr_out = new StreamReader(proc.getInputStream());
        final StreamReader sr_err = new StreamReader(proc.getErrorStream());

        try
        {
            // Both streams are drained on their own threads while the process runs, so a full pipe
            // cannot block the child. The joins make the results complete before they are read.
            sr_out.start();
            sr_err.start();

            proc.waitFor();

            sr_out.join();
            sr_err.join();
        }
        catch (InterruptedException px)
        {
            // Ignore
        }

        sr_err.getResult(); // Error output is not evaluated

        String output = sr_out.getResult();
        if (output.length() > 0)
        {
            // Output is split at the first " -z ". Example: "A -z B" gives "A" for a compiler and
            // "B" for a linker. Other tools, or output without " -z ", use the whole text.
            int zIndex = output.indexOf(" -z ");
            if (zIndex != -1)
            {
                if (CTIProjectCoreUtils.getRootSuperClass(tool).getId().equals(
                    "com.ti.ccstudio.buildDefinitions.baseCompilerTool"))
                {
                    output = output.substring(0, zIndex).trim();
                }
                else if (CTIProjectCoreUtils.getRootSuperClass(tool).getId().equals(
                    "com.ti.ccstudio.buildDefinitions.baseLinkerTool"))
                {
                    output = output.substring(zIndex + (" -z ").length()).trim();
                }
            }

            return new ToolArgumentParser(output, tool).parseAll();
        }

        return Collections.emptyList();
    }

    /**
     * Makes a device file available in the project and returns its handle, or null for an empty
     * path or a missing source file. A relative path that already names a project file is returned
     * as is. Otherwise the path is made absolute against sourceDirectoryPath and mapped to a
     * project path by computeImportTargetPath. An existing target is reused, not overwritten. Only
     * a freshly created file is recorded in newlyImportedDeviceFiles.
     */
    private IFile importDeviceFile(IPath sourceFilePath, IPath sourceDirectoryPath, IProject project)
    {
        if (sourceFilePath == null || sourceFilePath.isEmpty()) return null;

        // Source file may be relative to the project (check)
        if (!sourceFilePath.isAbsolute())
        {
            IFile targetResource = project.getFile(sourceFilePath);
            if (targetResource.exists()) return targetResource;
        }

        // Resolution order matters: the project-relative check runs first, so a project file
        // shadows a device file of the same relative path.
        sourceFilePath = toAbsolutePath(sourceFilePath, sourceDirectoryPath);
        File file = sourceFilePath.toFile();
        if (!file.exists()) return null;

        IPath targetFilePath = computeImportTargetPath(sourceFilePath, sourceDirectoryPath);
        IFile targetResource = project.getFile(targetFilePath);
        if (targetResource.exists()) return targetResource;

        // Copy the source file into the project
        InputStream contentStream = null;
        try
        {
            createParentFolders(targetResource);
            contentStream = new FileInputStream(file);
            // The false flag means create does not force. A failure is logged and the handle is
            // still returned, even if the file was not created.
            targetResource.create(contentStream, false, null);
            newlyImportedDeviceFiles.add(targetResource);
        }
        catch (Exception ex)
        {
            ProjectCorePlugin.log(ex);
        }
        finally
        {
            if (contentStream != null) try
            {
                contentStream.close();
            }
            catch (IOException iox)
            {
                // Ignore
            }
        }

        return targetResource;
    }
    
    private IFile importDeviceSourceFile(IPath sourceFilePath,
                                         IProject project,
                                         ProjectAttributes context,
                                         Device device)
    {
        // Device source files resolve against the device's include location.
        return importDeviceFile(sourceFilePath, device.getIncludeLocation(context), project);
    }

    private IFile importDeviceLinkerCommandFile(IPath linkerCommandFilePath,
                                                IProject project,
                                                ProjectAttributes context,
                                                Device device,
                                                CodegenToolDescriptor tool)
    {
        // Linker command files resolve against the location the device reports for the given tool.
        return importDeviceFile(linkerCommandFilePath, device.getLinkerCommandFileLocation(context, tool), project);
    }

    /**
     * A null list is ignored. Each line is applied in order, so a later line can override an
     * earlier one.
     */
    private static void processOptionSettingsLines(List<String> optionSettingsLines, ITool tool)
    {
        if (optionSettingsLines != null) for (String optionSettingsLine : optionSettingsLines)
        {
            processOptionSettingsLine(optionSettingsLine, tool);
        }
    }

    /**
     * Processes a single 'text' build-option settings line.
     */
    private static void processOptionSettingsLine(String optionSettingsLine, ITool tool)
    {
        // Parses one line into arguments and applies each to the tool, honouring the argument's
        // prepend flag. For GNU tool chains an unrecognised flag is passed through the OTHER_FLAGS
        // option when that option is a string list. In every other case a warning is logged. A
        // BuildException skips only the current argument.
        if (optionSettingsLine != null && tool != null)
        {
            ToolArgumentParser parser = new ToolArgumentParser(optionSettingsLine, tool);
            for (Arg arg : parser.parseAll())
            {
                try
                {
                    IOption option = arg.getOption();
                    if (option != null)
                    {
                        CTIProjectCoreUtils.setBuildOption(tool, option, arg.getValue(), arg.toPrepend());
                    }
                    else
                    {   // Handle unrecognized build-option line gracefully
                        boolean optionSet = false;

                        if (CTIProjectCoreUtils.getToolChain(CTIProjectCoreUtils.getConfiguration(tool)) ==
                            ToolChain.GNU)
                        {
                            option = CTIProjectCoreUtils.getOptionByTag(tool, "OTHER_FLAGS");
                            if (option != null)
                            {
                                if (option.getValueType() == IOption.STRING_LIST)
                                {   // Pass the unrecognized flag through the "other flags" option
                                    CTIProjectCoreUtils.setBuildOption(tool, option, arg.getRawFlagString());
                                    optionSet = true;
                                }
                            }
                        }

                        if (!optionSet)
                        {
                            ProjectCorePlugin.log(ProjectCorePlugin.createStatus(IStatus.WARNING, 0, MessageFormat.format(
                                "Unrecognized option setting ''{0}'' for tool ''{1}''", arg, tool.getId()), null));
                        }
                    }
                }
                catch (BuildException bx)
                {
                    ProjectCorePlugin.log(null, bx);
                }
            }
        }
    }

    /**
     * Updates the "exclude from build" state of device linker command files. The target
     * configuration's file is included. The file the source configuration used is excluded in the
     * target if it exists and differs. A newly imported target file is excluded in every other
     * compatible configuration that does not use it.
     */
    private void postProcessDeviceLinkerCommandFiles(final IConfiguration t_configuration,
                                                     final IConfiguration s_configuration,
                                                     final Map<String,?> args)
    {
        final ProjectAttributes t_context = ProjectAttributes.createFrom(args);
        final Device t_device = CCSInitializerCommand.getDevice(args);
        if (t_device == null) return;
        // The tool only supplies the linker command file location used to recompute the project
        // path of the file.
        final CodegenToolDescriptor t_tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(t_device.getISAFamily(), t_context.toolVersion);

        // Include linker command file of the target configuration in the build
        IPath t_linkerCommandFilePath = CCSInitializerCommand.getLinkerCommandFile(args);
        if (t_linkerCommandFilePath == null) t_linkerCommandFilePath = Path.EMPTY;

        IFile t_linkerCommandFileResource = null;
        if (!t_linkerCommandFilePath.isEmpty())
        {
            // Recomputes the same project-relative target path that the import used, so the handle
            // refers to the imported file.
            t_linkerCommandFilePath = computeImportTargetPath(t_linkerCommandFilePath, t_device.getLinkerCommandFileLocation(t_context, t_tool));

            t_linkerCommandFileResource = project.getFile(t_linkerCommandFilePath);
        }
        
        if (t_linkerCommandFileResource != null) CTIProjectCoreUtils.excludeFromBuild(
            t_linkerCommandFileResource, t_configuration, false);
        
        // Tag device-specified linker command file of the source configuration (s_configuration) as "exclude from build"...
        if (s_configuration != null)
        {
            final ProjectAttributes s_context = ProjectAttributes.createFrom(s_configuration);
            final Device s_device = ProjectCoreUtils.getDevice(s_configuration);
            if (s_device != null)
            {
                final CodegenToolDescriptor s_tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(s_device.getISAFamily(), s_context.toolVersion);
                IPath s_linkerCommandFilePath = ProjectCoreUtils.getLinkerCommandFile(s_configuration);
                // When the source configuration stores no file, the device's default file is
                // assumed, matching what would have been imported for it.
                if (s_linkerCommandFilePath == null || s_linkerCommandFilePath.isEmpty())
                {  // Default device-specified linker command file
                    s_linkerCommandFilePath = s_device.getDefaultLinkerCommandFile(s_context);
                    if (s_linkerCommandFilePath == null) s_linkerCommandFilePath = Path.EMPTY;
                }

                IFile s_linkerCommandFileResource = null;
                if (!s_linkerCommandFilePath.isEmpty())
                {
                    s_linkerCommandFilePath = computeImportTargetPath(s_linkerCommandFilePath, s_device.getLinkerCommandFileLocation(s_context, s_tool));

                    s_linkerCommandFileResource = project.getFile(s_linkerCommandFilePath);
                }
                
                if (s_linkerCommandFileResource != null) if (s_linkerCommandFileResource.exists())
                    if (!s_linkerCommandFileResource.equals(t_linkerCommandFileResource))
                    {   // Tag linker command file as "exclude from build"
                        CTIProjectCoreUtils.excludeFromBuild(
                            s_linkerCommandFileResource, t_configuration, true);
                    }
            }
        }

        // Also ensures the target file handle is non-null when it is compared in the loop below.
        if (!newlyImportedDeviceFiles.contains(t_linkerCommandFileResource)) return;

        // Tag the linker command file as "exclude from build" in every other compatible configuration that
        //    does not use it
        for (ICConfigurationDescription cd : projectDescription.getConfigurations())
        {
            // Skip irrelevant configurations
            if (!cd.getId().startsWith("com.ti.ccstudio.buildDefinitions")) continue;

            IConfiguration o_configuration = ManagedBuildManager.getConfigurationForDescription(cd);
            // Skips the target configuration itself and configurations whose tool chain base id
            // ends in "ToolchainPlaceholder". Only configurations whose ids start with the
            // build-definitions prefix are considered.
            if (o_configuration != t_configuration) if (!o_configuration.getToolChain().getBaseId().endsWith(
                "ToolchainPlaceholder"))
            {
                final ProjectAttributes o_context = ProjectAttributes.createFrom(o_configuration);
                final Device o_device = ProjectCoreUtils.getDevice(o_configuration);
                if (o_device == null) continue;
                final CodegenToolDescriptor o_tool = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(o_device.getISAFamily(), o_context.toolVersion);
                IPath o_linkerCommandFilePath = ProjectCoreUtils.getLinkerCommandFile(o_configuration);
                if (o_linkerCommandFilePath == null || o_linkerCommandFilePath.isEmpty())
                {  // Default device-specified linker command file
                    o_linkerCommandFilePath = o_device.getDefaultLinkerCommandFile(o_context);
                    if (o_linkerCommandFilePath == null) o_linkerCommandFilePath = Path.EMPTY;
                }
                
                IFile o_linkerCommandFileResource = null;
                if (!o_linkerCommandFilePath.isEmpty())
                {
                    o_linkerCommandFilePath = computeImportTargetPath(o_linkerCommandFilePath, o_device.getLinkerCommandFileLocation(o_context, o_tool));

                    o_linkerCommandFileResource = project.getFile(o_linkerCommandFilePath);
                }

                // Skip if target linker command file is being used in this configuration
                if (t_linkerCommandFileResource.equals(o_linkerCommandFileResource)) continue;

                // Tag linker command file as "exclude from build"
                CTIProjectCoreUtils.excludeFromBuild(t_linkerCommandFileResource,
                    o_configuration, true);

            }
        }
    }
    
    /**
     * Applies the same three steps as for linker command files to the device's files-to-copy, but
     * honours each directive's own exclude flag in the target configuration. Paths are resolved
     * against the device include location.
     */
    private void postProcessDeviceSourceFiles(final IConfiguration t_configuration,
                                              final IConfiguration s_configuration,
                                              final Map<String,?> args)
    {
        final ProjectAttributes t_context = ProjectAttributes.createFrom(args);
        final Device t_device = CCSInitializerCommand.getDevice(args);
        if (t_device == null) return;
        Set<FileToCopyDirective> t_filePathsToCopy = t_device.getFilesToCopyDirective(t_context);
        Set<IFile> t_fileResourcesToCopy = new LinkedHashSet<IFile>();
        Set<IFile> t_fileResourcesToExclude = new HashSet<IFile>();
        // Directives with empty paths are skipped. Each remaining path maps to the project file
        // that importDeviceFile would create.
        for (FileToCopyDirective ftc : t_filePathsToCopy) if (!ftc.path.isEmpty())
        {   // Absolute or relative path to device specified source file to copy                
            IPath targetPath = computeImportTargetPath(ftc.path, t_device.getIncludeLocation(t_context));
            IFile targetFile = project.getFile(targetPath);

            t_fileResourcesToCopy.add(targetFile);

            if (ftc.excludeFromBuild) t_fileResourcesToExclude.add(targetFile);
        }
        
        // Set "exclude from build" state of device-specified source files of the target configuration (t_configuration)
        for (IFile t_fileResource : t_fileResourcesToCopy)
        {
            // A directive that asks for exclusion wins; every other listed file is included in the
            // target configuration.
            boolean exclude = false;
            if (t_fileResourcesToExclude.contains(t_fileResource)) exclude = true;
            
            CTIProjectCoreUtils.excludeFromBuild(t_fileResource, t_configuration, exclude);            
        }

        // Tag device-specified source files of the source configuration (s_configuration) as "exclude from build"...
        if (s_configuration != null)
        {
            final ProjectAttributes s_context = ProjectAttributes.createFrom(s_configuration);
            final Device s_device = ProjectCoreUtils.getDevice(s_configuration);
            if (s_device != null)
            {
                Set<FileToCopyDirective> s_filePathsToCopy = s_device.getFilesToCopyDirective(s_context);
                for (FileToCopyDirective ftc : s_filePathsToCopy) if (!ftc.path.isEmpty())
                {   // Absolute or relative path to device specified source file to copy
                    IPath targetPath = computeImportTargetPath(ftc.path, s_device.getIncludeLocation(s_context));
                    IFile s_fileResource = project.getFile(targetPath);

                    if (!s_fileResource.exists()) continue; // Cannot exclude imported file if not imported into this project
                    if (t_fileResourcesToCopy.contains(s_fileResource)) continue; // File is required in this configuration    

                    // Tag device specified file resource as "exclude from build"
                    CTIProjectCoreUtils.excludeFromBuild(s_fileResource, t_configuration, true);
                }
            }
        }

        for (IFile t_fileResource : t_fileResourcesToCopy)
        {
            // Only files created by this run are excluded in other configurations; files that
            // already existed keep their state there.
            if (!newlyImportedDeviceFiles.contains(t_fileResource)) continue;

            // Tag all device-specified source files as "exclude from build" except for those that are needed by each compatible configuration
            for (ICConfigurationDescription cd : projectDescription.getConfigurations())
            {
                // Skip irrelevant configurations
                if (!cd.getId().startsWith("com.ti.ccstudio.buildDefinitions")) continue;

                IConfiguration o_configuration = ManagedBuildManager.getConfigurationForDescription(cd);
                if (o_configuration != t_configuration) if (!o_configuration.getToolChain().getBaseId().endsWith(
                    "ToolchainPlaceholder"))
                {
                    final ProjectAttributes o_context = ProjectAttributes.createFrom(o_configuration);
                    final Device o_device = ProjectCoreUtils.getDevice(o_configuration);
                    if (o_device == null) continue;
                    // Collects the files another configuration's device would copy. A file shared
                    // with that configuration stays included there.
                    Set<FileToCopyDirective> o_filePathsToCopy = o_device.getFilesToCopyDirective(o_context);
                    Set<IFile> o_fileResourcesToCopy = new LinkedHashSet<IFile>();
                    for (FileToCopyDirective ftc : o_filePathsToCopy) if (!ftc.path.isEmpty())
                    {   // Absolute or relative path to device specified source file to copy
                        IPath targetPath = computeImportTargetPath(ftc.path, o_device.getIncludeLocation(o_context));
                        IFile o_fileResource = project.getFile(targetPath);

                        o_fileResourcesToCopy.add(o_fileResource);
                    }

                    // Skip if target file is being used in this configuration
                    if (o_fileResourcesToCopy.contains(t_fileResource)) continue;

                    // Tag device specified file resource as "exclude from build"
                    CTIProjectCoreUtils.excludeFromBuild(t_fileResource, o_configuration, true);

                }
            }
        }        
    }
    
    
    /**
     * Collects the device-specified default option values of the tool's configuration. The tool is
     * classified by its root superclass id; hex and objcopy share a base id and differ by tool
     * tag. Each default line is parsed and every recognised argument's value is added to its
     * option's set, so repeated settings of one option accumulate. An unresolved device, an
     * unmatched tool kind or a null line list gives an empty map.
     */
    public static Map<IOption, Set<String>> getDefaultBuildSettings(ITool s_tool)
    {
        IConfiguration s_configuration = CTIProjectCoreUtils.getConfiguration(s_tool);
        
        final boolean isCompiler = "com.ti.ccstudio.buildDefinitions.baseCompilerTool".equals(
            CTIProjectCoreUtils.getRootSuperClass(s_tool).getId());
        final boolean isLinker = "com.ti.ccstudio.buildDefinitions.baseLinkerTool".equals(
            CTIProjectCoreUtils.getRootSuperClass(s_tool).getId());
        // Hex and objcopy tools derive from the same base tool, so the tool tag is needed to pick
        // between their option lists.
        final boolean isHex = "com.ti.ccstudio.buildDefinitions.baseHexTool".equals(
            CTIProjectCoreUtils.getRootSuperClass(s_tool).getId()) && "hex".equals(
                CTIProjectCoreUtils.getToolTag(s_tool));
        final boolean isObjcopy = "com.ti.ccstudio.buildDefinitions.baseHexTool".equals(
            CTIProjectCoreUtils.getRootSuperClass(s_tool).getId()) && "objcopy".equals(
                CTIProjectCoreUtils.getToolTag(s_tool));

        final boolean isOptiShare = "com.ti.ccstudio.buildDefinitions.baseOptiShareTool".equals(
            CTIProjectCoreUtils.getRootSuperClass(s_tool).getId());
        
        final Map<IOption, Set<String>> defaultBuildOptionMap = new HashMap<IOption, Set<String>>();

        Device s_device = ProjectCoreUtils.getDevice(s_configuration);

        if (s_device != null)
        {
            // Process default device-specified build-options...
            List<String> deviceSpecifiedBuildOptionSettingsLine = null;
            if (isCompiler) deviceSpecifiedBuildOptionSettingsLine = s_device.getDefaultCompilerBuildOptions(s_configuration);
            else if (isLinker) deviceSpecifiedBuildOptionSettingsLine = s_device.getDefaultLinkerBuildOptions(s_configuration);
            else if(isHex) deviceSpecifiedBuildOptionSettingsLine = s_device.getDefaultHexBuildOptions(s_configuration);
            else if (isObjcopy) deviceSpecifiedBuildOptionSettingsLine = s_device.getDefaultObjcopyBuildOptions(s_configuration);
            else if (isOptiShare) deviceSpecifiedBuildOptionSettingsLine = s_device.getDefaultOptiShareBuildOptions(s_configuration);

            if (deviceSpecifiedBuildOptionSettingsLine != null)
            {
                for (String line : deviceSpecifiedBuildOptionSettingsLine)
                {
                    ToolArgumentParser parser = new ToolArgumentParser(line, s_tool);
                    for (Arg arg : parser.parseAll())
                    {
                        try
                        {
                            IOption option = arg.getOption();
                            if (option != null)
                            {
                                Set<String> deviceSpecifiedValues = defaultBuildOptionMap.get(option);
                                if (deviceSpecifiedValues == null) defaultBuildOptionMap.put(option,
                                    deviceSpecifiedValues = new HashSet<String>());
                                deviceSpecifiedValues.add(arg.getValue());
                            }
                        }
                        catch (BuildException bx)
                        {
                            // Ignore
                        }
                    }
                }
                
                return defaultBuildOptionMap;   
            }
        }        
        return defaultBuildOptionMap;
    }

    /**
     * True only for tools whose root superclass is the compiler, linker, archiver or hex base
     * tool. Only those ids and literals carry the versioned tokens that the conversion methods
     * rewrite.
     */
    private static boolean supportsVersioning(ITool tool)
    {
        final String baseToolId = CTIProjectCoreUtils.getRootSuperClass(tool).getId();

        if (!"com.ti.ccstudio.buildDefinitions.baseCompilerTool".equals(baseToolId)
           && !"com.ti.ccstudio.buildDefinitions.baseLinkerTool".equals(baseToolId)
           && !"com.ti.ccstudio.buildDefinitions.baseArchiverTool".equals(baseToolId)
           && !"com.ti.ccstudio.buildDefinitions.baseHexTool".equals(baseToolId)) return false;
        return true;
    }
    
    /**
     * Creates missing parent folders from the top down through recursion. It stops at the first
     * existing folder or at a container that is not a folder, such as the project. create(true,
     * true, null) forces creation and creates the folders locally.
     */
    private static void createParentFolders(IResource resource) throws CoreException
    {
        if (resource == null) return;

        final IContainer parent = resource.getParent();
        if (parent instanceof IFolder && !parent.exists())
        {
            createParentFolders(parent);
            ((IFolder)parent).create(true, true, null);
        }
    }

    /**
     * Maps a device file path to a project-relative target path. Paths inside the source directory
     * keep their sub-path; anything outside is reduced to its file name. Example: directory /d and
     * source /d/sub/f.c give sub/f.c; source /x/f.c gives "../x/f.c", which becomes f.c. A null
     * source path gives null.
     */
    private static IPath computeImportTargetPath(IPath sourcePath, IPath sourceDirectoryPath)
    {
        if (sourcePath == null) return null;

        sourcePath = toAbsolutePath(sourcePath, sourceDirectoryPath);

        IPath targetPath = sourcePath.makeRelativeTo(sourceDirectoryPath);
        // makeRelativeTo keeps an absolute path when no relative form exists, for example on
        // another device; that case is flattened too.
        if (targetPath.isAbsolute() || targetPath.toString().startsWith("../")) targetPath = Path.fromOSString(
            sourcePath.lastSegment());

        return targetPath;
    }

    /**
     * Only relative paths are joined onto the directory. An absolute path, or a null directory,
     * leaves the path as given.
     */
    private static IPath toAbsolutePath(IPath sourcePath, IPath sourceDirectoryPath)
    {
        if (!sourcePath.isAbsolute() && sourceDirectoryPath != null)
        {
            sourcePath = sourceDirectoryPath.append(sourcePath);
        }
        return sourcePath;
    }
}
