/*
 * Supplies named build macros for managed-build configurations in CCS projects. The constructor
 * registers resolvers for fixed names: install and tool directories, the host clean command,
 * SysConfig paths, the device part number, compiler and linker flag strings, and code generator
 * tool paths. Each resolver works out its value from the configuration it is handed, and returns
 * null when the macro does not apply. The two getDynamicallyNamedMacro overrides handle arbitrary
 * names. They search project path variables, canonicalized aliases, referenced-project ordinals,
 * imported and exported system-project variables, and finally ISA-family code generator roots.
 */
package com.ti.ccstudio.project.core.internal.build;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.core.PathManager;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.products.SysConfigProduct;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.ICommonTypes;
import com.ti.common.core.XTIPath;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.build.CTIConfigurationBuildMacroSupplier;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;
import com.ti.common.project.core.variables.ProductPathVariableResolver;

import java.net.URI;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacro;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * Build macro supplier that defines variables specific to
 * the CCS project providers.
 * 
 */
public class CCSConfigurationBuildMacroSupplier extends CTIConfigurationBuildMacroSupplier
{
    // 
    // Fields
    //
    
    public static final String MACRO__CCS_INSTALL_ROOT = "CCS_INSTALL_ROOT"; //$NON-NLS-1$
    /**
     * Name of the macro that points at PathManager's CCS base directory; the resolver registered
     * in the constructor builds it as a directory macro.
     */
    public static final String MACRO__CCS_BASE_ROOT = "CCS_BASE_ROOT"; //$NON-NLS-1$
    public static final String MACRO__CCS_UTILS_DIR = "CCS_UTILS_DIR"; //$NON-NLS-1$
    /**
     * Its resolver always yields the literal value desktop, whatever the configuration.
     */
    public static final String MACRO__CCS_IDE_MODE = "CCS_IDE_MODE"; //$NON-NLS-1$
    
    /**
     * The CG_TOOL_* macros are resolved together with "CG_TOOL_ROOT" by the
     * code generator tool resolver.
     */
    public static final String MACRO__CG_TOOL_CL = "CG_TOOL_CL"; //$NON-NLS-1$
    /**
     * Resolved in one pass with CG_TOOL_ROOT by the resolveAll override at the end of the
     * constructor, and only for the TI tool chain.
     */
    public static final String MACRO__CG_TOOL_AR = "CG_TOOL_AR"; //$NON-NLS-1$
    public static final String MACRO__CG_TOOL_HEX = "CG_TOOL_HEX"; //$NON-NLS-1$
    
    /**
     * Its value depends on the host OS, not on the configuration: DEL /F on Windows, rm -rf
     * elsewhere.
     */
    public static final String MACRO__CG_CLEAN_CMD = "CG_CLEAN_CMD"; //$NON-NLS-1$
    /**
     * Defined only when the configuration's device is a real device; its value is that device's
     * part number.
     */
    public static final String MACRO__DEVICE = "DEVICE"; //$NON-NLS-1$
    public static final String MACRO__NODE_TOOL = "NODE_TOOL"; //$NON-NLS-1$

    
    /**
     * The SysConfig macros prefer the sysconfig product referenced by the configuration and fall
     * back to SysConfigProduct defaults; the output-directory macro has no fallback.
     */
    public static final String MACRO__SYSCONFIG_TOOL = "SYSCONFIG_TOOL"; //$NON-NLS-1$
    public static final String MACRO__SYSCONFIG_TOOL_ROOT = "SYSCONFIG_TOOL_ROOT"; //$NON-NLS-1$
    public static final String MACRO__SYSCONFIG_TOOL_OUTPUT_DIR = "SYSCONFIG_TOOL_OUTPUT_DIR"; //$NON-NLS-1$
    
    /**
     * Defined only for system projects; lists the artifact locations of referenced configurations
     * whose output type is executable.
     */
    public static final String MACRO__SYSTEM_EXECUTABLES = "SYSTEM_EXECUTABLES"; //$NON-NLS-1$
    /**
     * Expands to the makefile generator's reference for GEN_CMDS__FLAG rather than to a path.
     */
    public static final String MACRO__GENERATED_LIBRARIES = "GENERATED_LIBRARIES"; //$NON-NLS-1$

    /**
     * The following variables are created dynamically based on the system
     * project dependencies and linked folders
     */
    public static final String MACRO__REF_PROJECT_NAME(int ordinal)
    {
        // Ordinals of zero or below collapse to 1, so ordinal 0 and ordinal 1 both give
        // REF_PROJECT_1_NAME, while ordinal 3 gives REF_PROJECT_3_NAME. The dynamic lookups below
        // compare incoming names against these strings for ordinals counted from 1.
        return MessageFormat.format("REF_PROJECT_{0}_NAME", ordinal > 0 ? ordinal : 1); //$NON-NLS-1$
    }
    
    public static final String MACRO__REF_PROJECT_LOC(int ordinal)
    {
        // Same clamping as the name macro: ordinal -2 yields REF_PROJECT_1_LOC. The value bound to
        // this name is the referenced project's location, built as a directory macro.
        return MessageFormat.format("REF_PROJECT_{0}_LOC", ordinal > 0 ? ordinal : 1); //$NON-NLS-1$
    }
    
    public static String MACRO__CG_ROOT(ISAFamily isaFamily)
    {
        // The name is prefixed with the ISA family's id, so each family gets its own root macro.
        // It is defined only when a TI tool-chain code generator is found for that family.
        return MessageFormat.format("{0}_CG_ROOT", isaFamily.getId()); //$NON-NLS-1$
    }
     
    public static String MACRO__CSL_CG_ROOT(ISAFamily isaFamily)
    {
        // Family-prefixed name for the CSL root. It is produced only for families accepted by
        // supportsCSLMacros, and only when a CCStudio 3 install directory is found.
        return MessageFormat.format("{0}_CSL_CG_ROOT", isaFamily.getId()); //$NON-NLS-1$
    }

    /**
     * Older alias that is registered on the same resolver as CCS_INSTALL_ROOT. Builds that still
     * reference it therefore get the product directory too.
     */
    private static final String LEGACY__CCE_INSTALL_ROOT = "CCE_INSTALL_ROOT"; //$NON-NLS-1$

    //
    // Constructor
    //

    public CCSConfigurationBuildMacroSupplier()
    {
        // CCS install root
        registerResolver(new LazyResolver(MACRO__CCS_INSTALL_ROOT, LEGACY__CCE_INSTALL_ROOT)
        {
            // Every resolver in this constructor works out its value inside resolve, using the
            // configuration passed at that time, rather than computing it here. Each builds its
            // macro under the macroName argument. A resolver registered under several names, like
            // this one with its legacy alias, therefore yields a macro named after whichever name
            // was requested.
            @Override
            public IBuildMacro resolve(String macroName,
                                       IConfiguration configuration,
                                       Object loseThisPonyAsWell)
            {
                // The product directory from PathManager, wrapped as a directory macro.
                return createDirMacro(macroName, PathManager.INSTANCE.getProductDir());
            }
        });
        
        // CCS base root
        registerResolver(new LazyResolver(MACRO__CCS_BASE_ROOT)
        {
            @Override
            public IBuildMacro resolve(String macroName,
                                       IConfiguration configuration,
                                       Object loseThisPonyAsWell)
            {
                // The CCS base directory comes from the PathManager singleton, so it does not vary
                // between configurations.
                return createDirMacro(macroName, PathManager.INSTANCE.getCCSBaseDir());
            }
        });
        
        // CCS Utilities Directory
        registerResolver(new LazyResolver(MACRO__CCS_UTILS_DIR)
        {
            @Override
            public IBuildMacro resolve(String macroName,
                                       IConfiguration configuration,
                                       Object loseThisPonyAsWell)
            {
                // The utilities directory also comes from PathManager and is the same for every
                // configuration.
                return createDirMacro(macroName, PathManager.INSTANCE.getUtilsDir());
            }
        });
        
        // CCS IDE Mode
        registerResolver(new LazyResolver(MACRO__CCS_IDE_MODE)
        {
            @Override
            public IBuildMacro resolve(String macroName,
                                       IConfiguration configuration,
                                       Object dontForgetThisPonyAsWellSucker)
            {
                return createMacro(macroName, "desktop"); //$NON-NLS-1$
            }
        });
        
        // Clean command for the host platform
        registerResolver(new LazyResolver(MACRO__CG_CLEAN_CMD)
        {
            @Override
            public IBuildMacro resolve(String macroName,
                                       IConfiguration configuration,
                                       Object dontForgetThisPonyAsWellSucker)
            {
                // Platform.getOS is compared against OS_WIN32, so any other host, Linux or macOS,
                // takes the rm -rf branch.
                if (Platform.OS_WIN32.equals(Platform.getOS()))
                {
                    return createMacro(macroName, "DEL /F"); //$NON-NLS-1$
                }
                else
                {
                    return createMacro(macroName, "rm -rf"); //$NON-NLS-1$
                }
            }
        });
        
        // Node tool path
        registerResolver(new LazyResolver(MACRO__NODE_TOOL)
        {
            @Override
            public IBuildMacro resolve(String macroName,
                                       IConfiguration configuration,
                                       Object dontForgetThisPonyAsWellSucker)
            {
                // This is a file macro rather than a directory macro, because the value names the
                // node executable itself.
                return createFileMacro(macroName, PathManager.INSTANCE.getNodeToolPath());
            }
        });
        
        // Sysconfig tool
        registerResolver(new LazyResolver(MACRO__SYSCONFIG_TOOL)
        {
            @Override
            public IBuildMacro resolve(String macroName,
                                       IConfiguration configuration,
                                       Object dontForgetThisPonyAsWellSucker)
            {
                // Get product reference for Sysconfig
                ProductReference ref = CTIProjectCoreUtils.getProduct("sysconfig", //$NON-NLS-1$
                                                                      configuration);
                
                // The configuration may not reference a sysconfig product at all. The product may
                // also fail to adapt to SysConfigProduct. In either case control drops to the
                // default launcher path below, so this macro is always produced.
                if (ref != null)
                {
                    SysConfigProduct product = SysConfigProduct.getAdapter(ref.getProduct());

                    if (product != null)
                    {
                        // The launcher path of the product version chosen by the configuration
                        // takes priority over the default install.
                        return createFileMacro(macroName, product.getToolLauncherPath());
                    }
                }
                
                // Fall through to default location
                return createFileMacro(macroName, SysConfigProduct.getDefaultToolLauncherPath());
            }
        });

        // Base directory of the Sysconfig tool
        registerResolver(new LazyResolver(MACRO__SYSCONFIG_TOOL_ROOT)
        {
            @Override
            public IBuildMacro resolve(String macroName,
                                       IConfiguration configuration,
                                       Object dontForgetThisPonyAsWellSucker)
            {
                // Get product reference for Sysconfig
                ProductReference ref = CTIProjectCoreUtils.getProduct("sysconfig", //$NON-NLS-1$
                                                                      configuration);
                
                if (ref != null)
                {
                    SysConfigProduct product = SysConfigProduct.getAdapter(ref.getProduct());

                    if (product != null)
                    {
                        // Root directory of the referenced SysConfig product; it mirrors the
                        // SYSCONFIG_TOOL lookup above but yields a directory rather than the
                        // launcher file.
                        return createDirMacro(macroName, product.getLocation());
                    }
                }
                
                // Fall through to default location
                return createDirMacro(macroName, SysConfigProduct.getDefaultLocation());
            }
        });

        // This is the output directory for the Sysconfig builder.
        registerResolver(new LazyResolver(MACRO__SYSCONFIG_TOOL_OUTPUT_DIR)
        {
            @Override
            public IBuildMacro resolve(String macroName,
                                       IConfiguration configuration,
                                       Object dontForgetThisPonyAsWellSucker)
            {
                // The output folder is computed by SysConfigOutputNameProvider for this
                // configuration.
                IPath outputFolderLocation =
                    SysConfigOutputNameProvider.getOutputFolderLocation(configuration);

                // Unlike the two SysConfig macros above, there is no default location here. A null
                // location leaves the macro undefined instead of pointing at some fallback path.
                if (outputFolderLocation == null)
                {
                    return null;
                }
                
                return createDirMacro(macroName, outputFolderLocation);
            }
        });
        
        // SYSTEM_EXECUTABLES is defined for system projects to supply the
        // concrete system image executables to ancillary tools.
        registerResolver(new LazyResolver(MACRO__SYSTEM_EXECUTABLES)
        {
            @Override
            public IBuildMacro resolve(String macroName,
                                       IConfiguration configuration,
                                       Object dontForgetThisPonyAsWellSucker)
            {
                // Restrict this macro to system projects.
                IProject project = configuration.getOwner().getProject();
                // Non-system projects get null, so the macro does not exist for ordinary projects.
                if (!ProjectCoreUtils.isSystemProject(project))
                {
                    return null;
                }
                
                // Load system project settings and collect the paths to the
                // executable artifacts.
                SystemProjectSettings sps =
                    SystemProjectSettings.loadSystemProjectSettings(project);
                // The settings may fail to load; the macro is then left undefined rather than
                // given an empty list.
                if (sps == null)
                {
                    return null;
                }
                
                // The LinkedHashSet keeps configuration order and drops repeats. If two project
                // configurations resolve to the same artifact location, that path appears once.
                Set<IPath> executablePaths = new LinkedHashSet<IPath>();
                for (SystemProjectSettings.ProjectConfiguration pc : sps.getProjectConfigurations())
                {
                    // A project configuration that no longer resolves to a build configuration is
                    // skipped, as is any configuration whose output type is not a subtype of
                    // EXECUTABLE, such as a library.
                    IConfiguration referencedConfiguration = pc.resolveBuildConfiguration();
                    if (referencedConfiguration != null &&
                        CTIProjectCoreUtils.getOutputType(referencedConfiguration).isSubTypeOf(OutputType.EXECUTABLE))
                    {
                        executablePaths.add(CTIProjectCoreUtils.getBuildArtifactLocation(referencedConfiguration));
                    }
                }
                
                // The list macro is created even when no executables were collected, so the name
                // still exists for system projects with no executable references.
                return createFileListMacro(macroName, executablePaths);
            }
        });
        
        // Partnumber device macro
        registerResolver(new LazyResolver(MACRO__DEVICE)
        {
            @Override public IBuildMacro resolve(String macroName,
                                                 IConfiguration configuration,
                                                 Object dontForgetThisPonyAsWellSucker)
            {
                Device device = ProjectCoreUtils.getDevice(configuration);
                // A null device or a non-real device falls through to return null. This keeps
                // emulated devices, such as GEL-supported ones, from supplying a part number.
                if (device != null)
                {
                    // If device is real device, then use the part number.  Do not use the
                    // partnumber for emulator devices, such as GEL supported devices.
                    if (device.isReal())
                    {
                        // The cast cannot fail here, because isReal was checked first.
                        return createMacro(macroName,
                                           ((RealDevice)device).getPartNumber());
                    }
                }
                
                return null;
            }
        });
        
        // generated libraries macro
        registerResolver(new LazyResolver(MACRO__GENERATED_LIBRARIES)
        {
            @Override
            public IBuildMacro resolve(String macroName,
                                       IConfiguration configuration,
                                       Object dontForgetThisPonyAsWellSucker)
            {
                // The value is the reference form that CCSMakefileGenerator.ref produces for
                // GEN_CMDS__FLAG. The macro therefore expands into that makefile reference, not
                // into a resolved list of libraries.
                return createMacro(macroName, CCSMakefileGenerator.ref("GEN_CMDS__FLAG")); //$NON-NLS-1$
            }   
        });
        
        // Common compiler flags macro.
        registerResolver(new LazyResolver("COMPILER_FLAGS") //$NON-NLS-1$
        {
            // Each flag resolver has its own guard field, shared by all calls on that one resolver
            // instance.
            private boolean reentrancyGuard = false;
            
            @Override
            public IBuildMacro resolve(String macroName,
                                       IConfiguration configuration,
                                       Object dontForgetThisPonyAsWellSucker)
            {
                // If building the flag string leads back to this same resolver, the nested call
                // sees the guard set and returns null. Without this check, the recursion would
                // have no end.
                if (reentrancyGuard)
                {
                    return null;
                }
                
                // The guard is set before any tool lookup, so the whole computation below is
                // covered by it.
                reentrancyGuard = true;
                
                try
                {
                    ITool compilerTool = CTIProjectCoreUtils.getCompilerTool(configuration.getToolChain());
                    if (compilerTool == null)
                    {
                        return null;
                    }
                    
                    StringBuilder sb = new StringBuilder();
                    // The flags are taken from the compiler tool with null arguments to
                    // getToolCommandFlags. That gives the tool-level flags of the configuration,
                    // not those of any particular input file.
                    for (String flag : compilerTool.getToolCommandFlags(null, null))
                    {
                        // Every flag is followed by a space, so the value keeps a trailing blank.
                        // For example, flags -O2 and -g give "-O2 -g ".
                        sb.append(flag + ' ');
                    }
                    
                    return createMacro(macroName, sb.toString());
                }
                catch (BuildException bx)
                {
                    // A BuildException is logged and the macro left undefined; the finally block
                    // still clears the guard.
                    ProjectCorePlugin.log(bx);
                    return null;
                }
                finally
                {
                    // Clearing the guard in finally lets later, non-nested requests resolve
                    // normally, even after an early return or an exception.
                    reentrancyGuard = false;
                }
            }
        });
        
        // C-specific compiler flags macro
        registerResolver(new LazyResolver("COMPILER_FLAGS__C") //$NON-NLS-1$
        {
            private boolean reentrancyGuard = false;
            
            @Override
            public IBuildMacro resolve(String macroName,
                                       IConfiguration configuration,
                                       Object dontForgetThisPonyAsWellSucker)
            {
                if (reentrancyGuard)
                {
                    return null;
                }
                
                reentrancyGuard = true;
                
                try
                {
                    // The name dummy.c is only a file name; it makes ProjectCoreUtils return the
                    // flags the configuration applies to C sources. No such file has to exist.
                    List<String> flags = ProjectCoreUtils.getSourceSpecificFlags("dummy.c", configuration); //$NON-NLS-1$
                    // A null result means no C-specific flags could be determined, so the macro is
                    // left undefined. An empty list, by contrast, yields an empty string.
                    if (flags == null)
                    {
                        return null;
                    }
                    
                    StringBuilder sb = new StringBuilder();
                    for (String flag : flags)
                    {
                        // Flags are joined as in COMPILER_FLAGS, each followed by a space.
                        sb.append(flag + ' ');
                    }
                    
                    return createMacro(macroName, sb.toString());
                }
                finally
                {
                    // The guard is reset here, since this resolver has no catch block and any
                    // exception passes straight up to the caller.
                    reentrancyGuard = false;
                }
            }
        });

        // C++-specific compiler flags macro
        registerResolver(new LazyResolver("COMPILER_FLAGS__CPP") //$NON-NLS-1$
        {
            private boolean reentrancyGuard = false;
            
            @Override
            public IBuildMacro resolve(String macroName,
                                       IConfiguration configuration,
                                       Object dontForgetThisPonyAsWellSucker)
            {
                if (reentrancyGuard)
                {
                    return null;
                }
                
                reentrancyGuard = true;
                
                try
                {
                    // The same lookup as COMPILER_FLAGS__C, but with a .cpp name, so the flags
                    // returned are those the configuration uses for C++ sources.
                    List<String> flags = ProjectCoreUtils.getSourceSpecificFlags("dummy.cpp", configuration); //$NON-NLS-1$
                    if (flags == null)
                    {
                        return null;
                    }
                    
                    StringBuilder sb = new StringBuilder();
                    for (String flag : flags)
                    {
                        sb.append(flag + ' ');
                    }
                    
                    return createMacro(macroName, sb.toString());
                }
                finally
                {
                    reentrancyGuard = false;
                }
            }
        });
        
        // Common linker flags
        registerResolver(new LazyResolver("LINKER_FLAGS") //$NON-NLS-1$
        {
            // This is a separate guard from the compiler resolvers' guards, so a nested request
            // for a different flag macro is not blocked.
            private boolean reentrancyGuard = false;
            
            @Override
            public IBuildMacro resolve(String macroName,
                                       IConfiguration configuration,
                                       Object dontForgetThisPonyAsWellSucker)
            {
                if (reentrancyGuard)
                {
                    return null;
                }
                
                reentrancyGuard = true;
                
                try
                {
                    // The linker tool is looked up from the configuration's tool chain; without a
                    // linker tool there is no macro.
                    ITool linkerTool = CTIProjectCoreUtils.getLinkerTool(configuration.getToolChain());
                    if (linkerTool == null)
                    {
                        return null;
                    }
                    
                    StringBuilder sb = new StringBuilder();
                    // As with the compiler, null arguments select the tool-level command flags;
                    // each is appended with a trailing space.
                    for (String flag : linkerTool.getToolCommandFlags(null, null))
                    {
                        sb.append(flag + ' ');
                    }
                    
                    return createMacro(macroName, sb.toString());
                }
                catch (BuildException bx)
                {
                    // The failure is logged and null returned, so a broken linker option leaves
                    // LINKER_FLAGS undefined without stopping other macros from resolving.
                    ProjectCorePlugin.log(bx);
                    return null;
                }
                finally
                {
                    reentrancyGuard = false;
                }
            }
        });
        
        // Codegen tool root macro.
        // The CG_TOOL_XXX macros are defined here because we need the configuration object
        // argument passed to resolveAll() and we need to check the tool chain.
        registerResolver(new LazyResolver("CG_TOOL_ROOT", MACRO__CG_TOOL_CL, MACRO__CG_TOOL_AR, MACRO__CG_TOOL_HEX) //$NON-NLS-1$
        {
            // This resolver overrides resolveAll rather than resolve, because the four names
            // depend on one shared lookup. The map it returns holds CG_TOOL_ROOT alone, all four
            // names, or nothing at all.
            @SuppressWarnings("nls")
            @Override
            public Map<String, IBuildMacro> resolveAll(IConfiguration configuration,
                                                       Object loseThisPonySke)
            {
                // A LinkedHashMap keeps the insertion order root, cl, ar, hex. The map is returned
                // empty when no ISA family or code generator is found.
                Map<String, IBuildMacro> vars = new LinkedHashMap<String, IBuildMacro>();
                
                // Check for valid CSS Selectable Codegen Tool only if device
                // family is valid.
                ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(configuration);
                if (isaFamily != null)
                {
                    // The codegen version chosen for the configuration selects among the
                    // discovered tool installs for this ISA family.
                    Version toolVersion = ProjectCoreUtils.getCodegenVersion(configuration);
                    CodegenToolDescriptor codegenTool = 
                        CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, toolVersion);
                    
                    // No matching install means none of the four macros is defined.
                    if (codegenTool != null)
                    {
                        registerDirMacro(vars, "CG_TOOL_ROOT", codegenTool.getLocation());
                
                        // Only TI tool chain uses the CG_TOOL_* macros below
                        if (toolVersion.toolChain == ICommonTypes.ToolChain.TI)
                        {
                            // The tool executables are expected in the bin subdirectory of the
                            // tool location; each file name comes from the ISA family for the
                            // given tool and version.
                            IPath codegenToolBinDirPath = codegenTool.getLocation().append("bin"); //$NON-NLS-1$
                            registerFileMacro(vars,
                                              MACRO__CG_TOOL_CL,
                                              codegenToolBinDirPath.append(isaFamily.getBuildToolName("cl", toolVersion)));
                            registerFileMacro(vars,
                                              MACRO__CG_TOOL_AR,
                                              codegenToolBinDirPath.append(isaFamily.getBuildToolName("ar", toolVersion)));
                            registerFileMacro(vars,
                                              MACRO__CG_TOOL_HEX,
                                              codegenToolBinDirPath.append(isaFamily.getBuildToolName("hex", toolVersion)));
                        }
                    }
                }
                
                return vars;
            }
        });
    }
    
    //
    // Overrides & Overloads to Support Dynamic Variables
    //

    /**
     * If the given macroName is not known by this supplier, then check the set
     * of path variables currently defined in the project. If not there, then
     * look for an entry in the system-project-exported variables.
     */
    @Override
    protected IBuildMacro getDynamicallyNamedMacro(String macroName,
                                                   IConfiguration configuration)
    {
        // The project that owns the configuration is the source for path variables, imported
        // variables and exports alike.
        IProject project = configuration.getOwner().getProject();
        
        // Check project path variables
        IPathVariableManager projectPathVars = project.getPathVariableManager();
        // Sources are tried in a fixed order, and the first hit wins. A project path variable with
        // this name therefore shadows any referenced-project, imported, exported or code generator
        // macro of the same name.
        URI pathVarValue = projectPathVars.getURIValue(macroName);
        if (pathVarValue != null)
        {
            // The URI's path is turned back into the user-editable form and parsed as an OS path,
            // giving a path macro rather than a raw URI.
            return createPathMacro(macroName,
                                   XTIPath.fromOSString(projectPathVars.convertToUserEditableFormat(pathVarValue.getPath(),
                                                                                                    false)));
        }
        
        // Honor the list of path variables that do not initially conform to CCS build file naming
        String canonicalizedName = 
            ProductPathVariableResolver.getNonConformingToCanonicalizedVariableNames().get(macroName);
        if (canonicalizedName != null)
        {
            // A non-conforming alias becomes a one-element list holding a macro reference to its
            // canonical name. The alias thus expands to whatever the canonical macro resolves to.
            return createListMacro(macroName, new String[]{ CTIProjectCoreUtils.createMacroRef(canonicalizedName) });
        }
        
        Map<IProject, AConfigurationSettings.ConfigurationReference> dependencies =
            CTIProjectCoreUtils.getDependencies(configuration);
        if (dependencies != null)
        {
            // Ordinals run from 1 to the number of dependencies. For macroName REF_PROJECT_2_LOC
            // with three dependencies, the match comes at ordinal 2, in the LOC branch, and yields
            // that project's location.
            for (int refOrdinal = 1; refOrdinal <= dependencies.size(); ++refOrdinal)
            {
                IProject refProject =
                    ProjectCoreUtils.findReferencedProject(configuration, refOrdinal);
                // An ordinal whose referenced project cannot be found is skipped, so its NAME and
                // LOC macros stay undefined.
                if (refProject != null)
                {
                    if (macroName.equals(MACRO__REF_PROJECT_NAME(refOrdinal)))
                    {
                        return createMacro(MACRO__REF_PROJECT_NAME(refOrdinal),
                                           refProject.getName());
                    }
                    else if (macroName.equals(MACRO__REF_PROJECT_LOC(refOrdinal)))
                    {
                        return createDirMacro(MACRO__REF_PROJECT_LOC(refOrdinal),
                                              refProject.getLocation());
                    }
                }
            }
        }
        
        // Check project's imported variables
        try
        {
            // Values bound to the project's imported variables. Names starting with IMPORT_FILE_
            // are never returned from here, and fall through to the later sources.
            List<String> value = SystemProjectSettings.findBoundVariableValue(macroName, project);
            if (value != null && !macroName.startsWith("IMPORT_FILE_"))
            {
                // The LinkedHashSet keeps list order and drops repeated entries.
                return createListMacro(macroName, new LinkedHashSet<String>(value));
            }
        }
        catch (Exception ex)
        {
            // A failure while reading imported variables is logged and the search goes on, so one
            // bad settings file does not block the export and code generator lookups.
            ProjectCorePlugin.log(ex);
        }

        // Check system-project-exported variables
        Map<String, String> definedExports = CCSProjectSettings.INSTANCE.getDefinedExports(project);
        if (definedExports != null)
        {
            String value = definedExports.get(macroName);
            // Names starting with EXPORT_FILE_ are excluded, the same way IMPORT_FILE_ names were
            // excluded above.
            if (value != null && !macroName.startsWith("EXPORT_FILE_"))
            {
                // Exported values hold several entries joined by a double bar. For example,
                // a||b||a splits into a, b, a; macros are then expanded, and the set keeps a, b.
                List<String> listValue = Arrays.asList(value.split("\\|\\|")); //$NON-NLS-1$
                listValue = CTIProjectCoreUtils.expandMacros(listValue, configuration);
                
                return createListMacro(macroName, new LinkedHashSet<String>(listValue));
            }
        }
        
        // Non CSS/CCS code generator root variables
        ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(configuration);
        if (isaFamily != null)
        {
            // The name is compared with the family-prefixed root name. A match still returns
            // nothing unless a TI tool-chain code generator is found, in which case control
            // continues to the CSL check and then null.
            if (macroName.equals(MACRO__CG_ROOT(isaFamily)))
            {
                Version toolVersion = ProjectCoreUtils.getCodegenVersion(configuration);
                CodegenToolDescriptor codegenTool = 
                    CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, toolVersion);
                
                // Currently this macro applies only for TI tool chain
                if (codegenTool != null && toolVersion.toolChain == ICommonTypes.ToolChain.TI)
                {
                    return createDirMacro(MACRO__CG_ROOT(isaFamily), codegenTool.getLocation());
                }
            }
            
            if (macroName.equals(MACRO__CSL_CG_ROOT(isaFamily)))
            {
                // Currently this macro applies only for the C54x, c55x, and c6x ISA families
                if (supportsCSLMacros(isaFamily))
                {
                    // The CSL root is built as the CCStudio 3 install directory, then the ISA
                    // family id, then csl. It is defined only when that install directory is
                    // found.
                    IPath ccStudio3InstallDir = PathManager.INSTANCE.findCCStudio3InstallDir();
                    if (ccStudio3InstallDir != null && ccStudio3InstallDir != Path.EMPTY)
                    {
                        return createDirMacro(MACRO__CSL_CG_ROOT(isaFamily),
                                              ccStudio3InstallDir.append(isaFamily.getId()).append("csl"));  //$NON-NLS-1$
                    }
                }
            }
        }
        
        // Null means no dynamic source defines this name.
        return null;
    }
    
    /**
     * Collects all dynamically named macros: project path variables, canonicalized
     * variable names, referenced projects, imported and exported variables and
     * code generator-specific macros.
     */
    @Override
    protected Map<String, IBuildMacro> getDynamicallyNamedMacros(IConfiguration configuration)
    {
        // This is the bulk counterpart of getDynamicallyNamedMacro. It walks the same sources,
        // with the same prefix filters, in the same order, and registers every macro it finds. A
        // LinkedHashMap keeps that registration order.
        Map<String, IBuildMacro> allMacros = new LinkedHashMap<String, IBuildMacro>();
        IProject project = configuration.getOwner().getProject();

        // Add the project's path variables
        IPathVariableManager projectPathVars = project.getPathVariableManager();
        // Every project path variable with a non-null URI is registered, converted to the same
        // user-editable OS path form used in the single-name lookup.
        for (String pathVarName : projectPathVars.getPathVariableNames())
        {
            URI pathVarValue = projectPathVars.getURIValue(pathVarName);
            if (pathVarValue != null)
            {
                registerPathMacro(allMacros,
                                  pathVarName,
                                  XTIPath.fromOSString(projectPathVars.convertToUserEditableFormat(pathVarValue.getPath(),
                                                                                                   false)));
            }
        }
        
        // Honor the list of path variables that do not initially conform to CCS build file naming
        for (Map.Entry<String, String> e :
            ProductPathVariableResolver.getNonConformingToCanonicalizedVariableNames().entrySet())
        {
            String nonConformingName = e.getKey();
            String canonicalizedName = e.getValue();

            // Each non-conforming alias maps to a one-element list holding a reference to its
            // canonical name.
            registerListMacro(allMacros, nonConformingName, new String[] { CTIProjectCoreUtils.createMacroRef(canonicalizedName) });
        }
        
        Map<IProject, AConfigurationSettings.ConfigurationReference> dependencies =
            CTIProjectCoreUtils.getDependencies(configuration);
        if (dependencies != null)
        {
            // Ordinals run 1 to the dependency count. Each found project contributes both a
            // REF_PROJECT_n_NAME and a REF_PROJECT_n_LOC entry, and missing projects leave gaps in
            // the numbering.
            for (int refOrdinal = 1; refOrdinal <= dependencies.size(); ++refOrdinal)
            {
                IProject refProject =
                    ProjectCoreUtils.findReferencedProject(configuration, refOrdinal);
                if (refProject != null)
                {
                    registerMacro(allMacros,
                                  MACRO__REF_PROJECT_NAME(refOrdinal),
                                  refProject.getName());
                    registerDirMacro(allMacros,
                                     MACRO__REF_PROJECT_LOC(refOrdinal),
                                     refProject.getLocation());
                }
            }
        }
        
        // Add the project's imported variables
        try
        {
            for (Map.Entry<String, List<String>> e :
                SystemProjectSettings.getBoundVariableValues(project).entrySet())
            {
                String variable = e.getKey();
                List<String> value = e.getValue();
                // IMPORT_FILE_ variables are left out, matching the single-name lookup; the values
                // are deduplicated while keeping order.
                if (!variable.startsWith("IMPORT_FILE_"))
                {
                    registerListMacro(allMacros, variable, new LinkedHashSet<String>(value));
                }
            }
        }
        catch (Exception ex)
        {
            // As in the single-name lookup, the failure is logged. The exports and code generator
            // macros are still collected.
            ProjectCorePlugin.log(ex);
        }

        // Add system-project-exported variables
        Map<String, String> definedExports = CCSProjectSettings.INSTANCE.getDefinedExports(project);
        if (definedExports != null)
        {
            for (Map.Entry<String, String> e : definedExports.entrySet())
            {
                String variable = e.getKey();
                String value = e.getValue();
                if (!variable.startsWith("EXPORT_FILE_"))
                {
                    // Each export value is split on the double-bar separator and macro-expanded
                    // against this configuration, then deduplicated, as in the single-name lookup.
                    List<String> listValue = Arrays.asList(value.split("\\|\\|")); //$NON-NLS-1$
                    listValue = CTIProjectCoreUtils.expandMacros(listValue, configuration);
                    
                    registerListMacro(allMacros,
                                      variable,
                                      new LinkedHashSet<String>(listValue));
                }
            }
        }
        
        // Non CSS/CCS code generator specific macros
        ISAFamily isaFamily = ProjectCoreUtils.getISAFamily(configuration);
        if (isaFamily != null)
        {
            Version toolVersion = ProjectCoreUtils.getCodegenVersion(configuration);
            CodegenToolDescriptor codegenTool = 
                CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isaFamily, toolVersion);
            
            // The code generator root macro applies only to the TI tool chain
            if (codegenTool != null && toolVersion.toolChain == ICommonTypes.ToolChain.TI)
            {
                registerDirMacro(allMacros, MACRO__CG_ROOT(isaFamily), codegenTool.getLocation());
            }
            
            // CSL-specific variables that are defined only for certain ISA families
            if (supportsCSLMacros(isaFamily))
            {
                IPath ccStudio3InstallDir = PathManager.INSTANCE.findCCStudio3InstallDir();
                if (ccStudio3InstallDir != null && ccStudio3InstallDir != Path.EMPTY)
                {
                    registerDirMacro(allMacros, 
                                     MACRO__CSL_CG_ROOT(isaFamily),
                                     ccStudio3InstallDir.append(isaFamily.getId()).append("csl"));  //$NON-NLS-1$
                }
            }
        }
        
        return allMacros;
    }

    //
    // Additional Methods
    //
    
    public static boolean supportsCSLMacros(ISAFamily isaFamily)
    {
        // Only the C5400, C5500 and C6000 common device families get the CSL root macro; every
        // other family returns false.
        if (isaFamily.toCommonType() == ICommonTypes.DeviceFamily.C5400 ||
            isaFamily.toCommonType() == ICommonTypes.DeviceFamily.C5500 ||
            isaFamily.toCommonType() == ICommonTypes.DeviceFamily.C6000)
        {
            return true;
        }
        
        return false;
    }

}
