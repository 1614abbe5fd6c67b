/*
 * Adapts a CDT managed-build tool chain to the IToolChainPropertyProvider interface by answering
 * questions about its parent configuration. The ISA family, device and configuration settings are
 * fetched lazily from that configuration and kept in fields, while tool versions, endianness and
 * output details are looked up again on every call. Named properties in getProperty resolve code
 * generation tools through the CodegenToolDiscoveryManager singleton. Tool and option lookups
 * delegate to ProjectCoreUtils, working on the tool chain or on a tool the caller passes in.
 */
package com.ti.ccstudio.project.core.internal.tools;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.project.core.internal.settings.CCSConfigurationSettings;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.tools.IToolChainPropertyProvider;

import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;

public class CCSToolChainPropertyProvider implements IToolChainPropertyProvider
{
    
    private final IToolChain toolChain;
    /**
     * Taken from the tool chain's parent once, in the constructor; every device, ISA family and
     * version lookup reads this configuration.
     */
    private final IConfiguration configuration;

    /**
     * Lazy caches filled on first use. A null lookup result is not kept, so a missing device or
     * family is looked up again on every call. A value once found stays for the life of this
     * provider, even if the configuration later changes.
     */
    private CCSConfigurationSettings settings;
    private ISAFamily isaFamily;
    private Device device;

    public CCSToolChainPropertyProvider( IToolChain toolChain ){
        this.toolChain = toolChain;
        this.configuration = toolChain.getParent();
    }
    
    private ISAFamily getISAFamily()
    {
        if( isaFamily == null ){
            isaFamily = ProjectCoreUtils.getISAFamily(configuration);
        }
        return isaFamily;
    }
    
    private Device getDevice()
    {
        if( device == null ){
            device = ProjectCoreUtils.getDevice(configuration);
        }
        return device;
    }
    
    @Override
    public CCSConfigurationSettings getConfigurationSettings()
    {
        if( settings == null ){
            settings = new CCSConfigurationSettings(configuration);
        }
        return settings;
    }
    
    @Override
    public Object getProperty( String name )
    {
        // Rebuilt from the configuration on each call, so the tool version used below follows the
        // current configuration, unlike the cached family and device. It is built even for names
        // that match no branch.
        final ProjectAttributes context = ProjectAttributes.createFrom(configuration);
        if( name.equals("codegentool") ){
            // The discovery manager initializes itself on first lookup, so this call can trigger
            // tool discovery. It returns null when no discovered tool for this family matches the
            // configured version.
            return CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(
                getISAFamily(), context.toolVersion);
        }
        else if (name.equals("codegentool.location")) {
            // Same lookup as "codegentool", reduced to the tool's location, with null passed
            // through when no tool matches.
            CodegenToolDescriptor descriptor = 
                CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(
                    getISAFamily(), context.toolVersion);
            return descriptor != null ? descriptor.getLocation() : null;
        }
        else if( name.equals("codegentool.version") ){
            return context.toolVersion;
        }
        else if( name.equals("default.rts.lib") ){
            // Without a device there is no default RTS library
            if( getDevice() == null ){
                return null;
            }
            // Whether automatic RTS selection applies depends on both the ISA family and the tool
            // version; the device uses this flag to choose its default library.
            final boolean supportsAutoRts = ProjectCoreUtils.supportsAutoRts( 
                getISAFamily(), context.toolVersion );
            return getDevice().getDefaultRuntimeSupportLibrary(context, supportsAutoRts);
        }
        else {
            // Unrecognized names give null, the same answer as a recognized property with no
            // value, so callers cannot tell the two apart.
            return null;
        }
    }
    
    @Override
    public boolean isRealDevice()
    {
        // With no device the answer is false rather than an error.
        return (getDevice() != null ? getDevice().isReal() : false);
    }
    
    @Override
    public ICommonTypes.DeviceFamily getDeviceFamily()
    {
        final ISAFamily isaFamily = getISAFamily();
        return (isaFamily != null ? isaFamily.toCommonType() : null);
    }
    
    @Override
    public ICommonTypes.DeviceVariant getDeviceVariant()
    {
        final Device device = getDevice();
        return (device != null ? device.toCommonType() : null);
    }
    
    @Override
    public String getDeviceId()
    {
        return (getDevice() != null ? getDevice().getId() : null);
    }
    
    @Override
    public String getDevicePartNumber()
    {
        // The cast to RealDevice is reached only after isReal() returned true; any other device,
        // or none, yields null.
        return (getDevice() != null && getDevice().isReal() ? 
            ((RealDevice) getDevice()).getPartNumber() : null);
    }
    
    @Override
    public ICommonTypes.Endianness getEndianness()
    {
        return ProjectCoreUtils.getEndianness(configuration);
    }
    
    @Override
    public Version getToolVersion()
    {
        return ProjectCoreUtils.getCodegenVersion(configuration, false);
    }
    
    @Override
    public ICommonTypes.ToolChain getToolChain()
    {
        final Version codegenToolVersion = getToolVersion();
        // The tool chain comes from the configured code generation version; with no version the
        // result is null.
        return (codegenToolVersion == null ? null : codegenToolVersion.toolChain);
    }
    
    @Override
    public OutputTypeReference getOutputType()
    {
        return ProjectCoreUtils.getOutputType(configuration);
    }
    
    @Override
    public ICommonTypes.OutputFormat getOutputFormat()
    {
        return ProjectCoreUtils.getOutputFormat(configuration);
    }
    
    @Override
    public Set<String> getSupportedToolTypes()
    {
        // The tool and option lookups from here on read the tool chain or the given tool directly
        // and cache nothing.
        return ProjectCoreUtils.getSupportedToolBaseIds(toolChain);
    }
    
    @Override
    public ITool[] getToolsByType( String type )
    {
        return ProjectCoreUtils.getToolsByBaseId(toolChain, type);
    }
    
    @Override
    public ITool[] getCompilerTools()
    {
        return ProjectCoreUtils.getCompilerTools(toolChain);
    }
    
    @Override
    public ITool getLinkerTool()
    {
        return ProjectCoreUtils.getLinkerTool(toolChain);
    }
    
    @Override
    public ITool getArchiverTool()
    {
        return ProjectCoreUtils.getArchiverTool(toolChain);
    }
    
    @Override
    public ITool getSysConfigTool()
    {
        return ProjectCoreUtils.getSysConfigTool(toolChain);
    }
    
    @Override
    public ITool getHexTool()
    {
        return ProjectCoreUtils.getHexTool(toolChain);
    }
    
    @Override
    public IOption getCompilerSymbolsOption( ITool compilerTool )
    {
        return ProjectCoreUtils.getDefinedSymbolsOption(compilerTool);
    }
    
    @Override
    public IOption getCompilerIncludePathOption( ITool compilerTool )
    {
        return ProjectCoreUtils.getIncludePathOption(compilerTool);
    }
    
    @Override
    public IOption getCompilerOptionsFileOption( ITool compilerTool )
    {
        return ProjectCoreUtils.getCmdFileOption(compilerTool);
    }
    
    @Override
    public IOption getLinkerSearchPathOption( ITool linkerTool )
    {
        return ProjectCoreUtils.getSearchPathOption(linkerTool);
    }
    
    @Override
    public IOption getLinkerLibraryOption( ITool linkerTool )
    {
        return ProjectCoreUtils.getLibraryOption(linkerTool);
    }
    
    @Override
    public IOption getSysConfigManifestsOption( ITool sysConfigTool )
    {
        return ProjectCoreUtils.getSysConfigManifestsOption(sysConfigTool);
    }

}
