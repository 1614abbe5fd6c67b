package com.ti.ccstudio.project.core.internal.tools;

import com.ti.ccstudio.buildmodel.BuildModelLoader;
import com.ti.ccstudio.buildmodel.CodegenToolDefinition;
import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.buildmodel.CodegenToolType;
import com.ti.ccstudio.core.PathManager;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.tools.AToolDiscoveryManager;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.tools.AToolDefinition;
import com.ti.common.project.core.tools.AToolDescriptor;
import com.ti.common.project.core.tools.AToolType;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * The code generation tool discovery manager.
 */
public class CodegenToolDiscoveryManager extends AToolDiscoveryManager
{

    /**
     * The one instance of this class.
     */
    public final static CodegenToolDiscoveryManager INSTANCE =
        new CodegenToolDiscoveryManager();

    /**
     * Map of ISAFamily to a set of CodegenToolDescriptor objects.
     */
    private Map<ISAFamily, Set<CodegenToolDescriptor>> isaFamiliesToTools;
    
    /** 
     * Map of ISAFamily to a set of unsupported CodegenToolDescriptor objects.
     */
    private Map<ISAFamily, Set<CodegenToolDescriptor>> isaFamiliesToUnsupportedTools;
    
    /**
     * Flag indicating whether or not this manager has been initialized.
     */
    private boolean isInitialized;
    
    /*
     * Singleton.
     */
    private CodegenToolDiscoveryManager()
    {
        // Empty
    }

    @Override
    protected String getToolPropertiesCacheFileName()
    {
        // This is the file name the base class uses for its cached tool properties.
        return "compilerProperties.cache"; //$NON-NLS-1$
    }

    /**
     * The locks are always taken in the same order, ManagedBuildManager first and then this
     * manager. Two threads therefore cannot each hold one lock while waiting for the other.
     */
    public void initialize()
    {
        // Lock on the ManagedBuildManager class first, then on this manager.
        synchronized( ManagedBuildManager.class ){
            synchronized( this ){
                if( isInitialized ){
                    return;
                }
                // If this throws, the flag below stays false and the next call tries again.
                initialize( ProjectCorePlugin.getDefault().getBundle().getBundleContext() );
                isInitialized = true;
            }
        }
    }

    @Override
    protected void doInitialize()
    {
        // BuildModelLoader is initialized only after the base class has finished its own
        // initialization.
        super.doInitialize();

        BuildModelLoader.initialize();
    }

    @Override
    public Set<IPath> getDefaultDiscoveryPath()
    {
        // Base class entries come first, followed by product install locations. A path listed by
        // both appears once.
        final Set<IPath> defaultPath = new LinkedHashSet<IPath>();
        defaultPath.addAll( super.getDefaultDiscoveryPath() );
        defaultPath.addAll( ProductDiscoveryManager.getProductInstallLocations() );
        return defaultPath;
    }

    @Override
    protected void doRefresh(IProgressMonitor monitor)
    {
        // Fresh maps drop every tool found by an earlier refresh. registerTool and
        // registerUnsupportedTool fill them while super.doRefresh runs, so they must exist before
        // that call.
        this.isaFamiliesToTools = new HashMap<ISAFamily, Set<CodegenToolDescriptor>>();
        this.isaFamiliesToUnsupportedTools = new HashMap<ISAFamily, Set<CodegenToolDescriptor>>();
        super.doRefresh(monitor);

        // Sort the tools
        Map<ISAFamily, Set<CodegenToolDescriptor>> isaFamiliesToTools_sorted = 
            new HashMap<ISAFamily, Set<CodegenToolDescriptor>>();
        // Only the supported tools are sorted here. Unsupported tools are sorted when
        // getCodegenTools merges them in.
        for( Map.Entry<ISAFamily, Set<CodegenToolDescriptor>> e : this.isaFamiliesToTools.entrySet() ){
            isaFamiliesToTools_sorted.put(e.getKey(), CodegenToolDescriptor.sort(e.getValue()));
        }
        this.isaFamiliesToTools = isaFamiliesToTools_sorted;
    }

    /**
     * Process a code generation tool directory, trying the tool type of
     * each tool chain for the given ISA family in turn.
     * 
     * @param toolDirectory The code generation tool directory to process.
     * @param isaFamily The ISA family of the core to be associated with the tool.
     * @param addToDiscoveryPath Flag indicating whether or not the tool directory
     *          should be added to the list of directories in the discovery path.
     * @param monitor the optional progress monitor. Can be null.  
     * @return The first tool descriptor found, or <code>null</code> if no tool
     *          type yielded a tool.
     */
    public AToolDescriptor processToolDirectory( IPath toolDirectory, 
        ISAFamily isaFamily, boolean addToDiscoveryPath, IProgressMonitor monitor )
    {
        if( monitor == null ){
            monitor = new NullProgressMonitor();
        }
        // Each tool chain gets one unit of work. Tool chains with no tool type for this ISA family
        // use up none, and done() in the finally block closes the task either way.
        monitor.beginTask("", ICommonTypes.ToolChain.values().length); //$NON-NLS-1$
        try{
            for( ICommonTypes.ToolChain toolChain : ICommonTypes.ToolChain.values() ){
                final CodegenToolType toolType = CodegenToolType.getInstance(isaFamily, toolChain);
                if( toolType != null ){
                    AToolDescriptor tool = this.processToolDirectory( 
                        toolDirectory, toolType, addToDiscoveryPath, 
                        new SubProgressMonitor(monitor, 1) );
                    // The first tool chain that yields a tool wins, and later tool chains are not
                    // tried.
                    if( tool != null ){
                        return tool;
                    }
                }
            }
            return null;
        }finally{
            monitor.done();
        }
    }

    @Override
    protected boolean shouldProcessToolsForAllToolTypes()
    {
        // The base class processes tools for every tool type rather than stopping at the first
        // one.
        return true;
    }

    @Override
    protected Set<? extends AToolType> getToolTypes()
    {
        return CodegenToolType.getInstances();
    }

    @Override
    protected Set<? extends AToolDefinition> getToolDefinitions( AToolType toolType )
    {
        return CodegenToolDefinition.getInstances((CodegenToolType) toolType);
    }

    @Override
    protected boolean regenerateToolDefinitionFile( Version toolVersion, IPath toolDirectory, 
        AToolType toolType )
    {
        return BuildModelLoader.INSTANCE.regenerateToolDefinitionFile(
            toolVersion, toolDirectory.toFile(), (CodegenToolType) toolType );
    }

    @Override
    protected AToolDefinition loadToolDefinition( Version toolVersion, IPath toolDirectory, 
        AToolType toolType )
    {
        return BuildModelLoader.INSTANCE.loadToolDefinition(
            toolVersion, toolDirectory.toFile(), (CodegenToolType) toolType );
    }

    @Override
    protected AToolDescriptor registerTool( Version toolVersion, IPath toolLocation, 
        AToolDefinition toolDefinition )
    {
        // The casts assume the base class only passes definitions produced by getToolDefinitions
        // above.
        final CodegenToolDefinition concreteToolDefinition = (CodegenToolDefinition) toolDefinition;
        final ISAFamily isaFamily = concreteToolDefinition.getType().getISAFamily();
        Set<CodegenToolDescriptor> tools = this.isaFamiliesToTools.get(isaFamily);
        if( tools == null ){
            this.isaFamiliesToTools.put( isaFamily, tools = new LinkedHashSet<CodegenToolDescriptor>() );
        }
        CodegenToolDescriptor tool = CodegenToolDescriptor.createInstance(
            toolVersion, toolLocation, concreteToolDefinition);
        tools.add(tool);
        return tool;
    }

    @Override
    protected AToolDescriptor registerUnsupportedTool( Version toolVersion, IPath toolLocation, 
        AToolDefinition toolDefinition )
    {
        final CodegenToolDefinition concreteToolDefinition = (CodegenToolDefinition) toolDefinition;
        final ISAFamily isaFamily = concreteToolDefinition.getType().getISAFamily();
        Set<CodegenToolDescriptor> tools = this.isaFamiliesToUnsupportedTools.get(isaFamily);
        if( tools == null ){
            this.isaFamiliesToUnsupportedTools.put( 
                isaFamily, tools = new LinkedHashSet<CodegenToolDescriptor>() );
        }
        CodegenToolDescriptor tool = CodegenToolDescriptor.createInstance(
            toolVersion, toolLocation, concreteToolDefinition);
        tools.add(tool);
        return tool;
    }
    
    /**
     * Get all the supported and, optionally, unsupported tools for the given ISA family.
     */
    public Set<CodegenToolDescriptor> getCodegenTools( ISAFamily isaFamily, 
        boolean includeUnsupportedTools )
    {
        final Set<CodegenToolDescriptor> allTools = new LinkedHashSet<CodegenToolDescriptor>();
        // This call runs initialize(), so it must come before the unsupported map is read below.
        allTools.addAll( this.internalGetCodegenTools(isaFamily) );
        if( includeUnsupportedTools ){
            final Set<CodegenToolDescriptor> unsupportedTools = 
                this.isaFamiliesToUnsupportedTools.get(isaFamily);
            if( unsupportedTools != null ){
                // The merged set must be sorted again, because the unsupported tools are appended
                // after the already sorted supported ones.
                allTools.addAll( unsupportedTools );
                // Resort
                return CodegenToolDescriptor.sort(allTools);
            }
        }
        // Without an unsupported set, the copy keeps the order of the supported set sorted in
        // doRefresh.
        return allTools;
    }
    
    private Set<CodegenToolDescriptor> internalGetCodegenTools( ISAFamily isaFamily )
    {
        // Every public lookup passes through here, so the first query triggers discovery.
        initialize();
        // Returns a copy, never null and possibly empty, so callers cannot change the cached set.
        final Set<CodegenToolDescriptor> allTools = new LinkedHashSet<CodegenToolDescriptor>();
        final Set<CodegenToolDescriptor> tiCodegenTools = this.isaFamiliesToTools.get(isaFamily);
        if( tiCodegenTools != null ){
            allTools.addAll( tiCodegenTools );
        }
        return allTools;
    }

    public List<Version> getCodegenToolVersions( ISAFamily isaFamily )
    {
        return getToolVersions( this.internalGetCodegenTools(isaFamily) );
    }
    
    /**
     * Gets the highest preferred available code generation tool version for the given tool chain. 
     * If the tool chain is <code>null</code>, then the highest version for all tool chains is 
     * used.
     * 
     * @param isaFamily the ISA family of the desired code generation tool.
     * @param toolChain the tool chain of the desired code generation tools.
     * @return the highest preferred for the given tool chain or <code>Version.ZERO</code> if 
     * there is no supported available code generation tool version for the given tool chain.
     */
    public Version getHighestPreferredToolVersion( ISAFamily isaFamily, ICommonTypes.ToolChain toolChain )
    {
        final Version version = getHighestAvailableToolVersion(isaFamily, toolChain, true);
        // If no tool delivered with the IDE matches, the highest tool from any location is used.
        return (version == null || version == Version.ZERO ?
             getHighestAvailableToolVersion(isaFamily, toolChain, false) : version);
    }
    
    /**
     * Gets the highest available code generation tool version for the given tool chain. 
     * If the tool chain is <code>null</code>, then the highest version for all tool chains is 
     * used.
     * 
     * @param toolChain the tool chain of the desired code generation tools.
     * @return the highest available version for the given tool chain or <code>Version.ZERO</code> 
     * if there is no supported available code generation tool version for the given tool chain.
     */
    public Version getHighestAvailableToolVersion( ISAFamily isaFamily, ICommonTypes.ToolChain toolChain )
    {
        return getHighestAvailableToolVersion(isaFamily, toolChain, false);
    }
    
    public Version getHighestAvailableToolVersion(
        ISAFamily isaFamily, ICommonTypes.ToolChain toolChain, boolean limitToCCSDeliveredToolsOnly )
    {
        return 
            getHighestAvailableToolVersion(
                internalGetCodegenTools(isaFamily), toolChain, limitToCCSDeliveredToolsOnly );
    }
    
    public static Version getHighestAvailableToolVersion( 
        Set<? extends AToolDescriptor> tools, ICommonTypes.ToolChain toolChain, boolean limitToCCSDeliveredToolsOnly )
    {
        if( tools != null ){
            final IPath ccsToolsLocation = PathManager.INSTANCE.getCodegenDir();
            for( AToolDescriptor tool : tools ){
                // A null tool chain matches every tool. The first match in iteration order is
                // returned, so the result is the highest only because the sets are kept in sorted
                // order.
                if( toolChain == null || toolChain == tool.getVersion().toolChain ){
                    if( limitToCCSDeliveredToolsOnly ){
                        // Only tools installed under the IDE's codegen directory count in this
                        // mode.
                        if( ccsToolsLocation.isPrefixOf(tool.getLocation()) ){
                            return tool.getVersion();
                        }
                    }
                    else {
                        return tool.getVersion();
                    }
                }
            }
        }
        // Returned both for a null set and when nothing matches, so callers never get null from
        // this method.
        return Version.ZERO;
    }
    
    /**
     * Gets the highest supported preferred available code generation tool version for the 
     * given tool chain. If the tool chain is <code>null</code>, then the highest version for 
     * all tool chains is used.
     * 
     * @param device the device supported by the desired code generation tool.
     * @param toolChain the tool chain of the desired code generation tools.
     * @return the highest supported preferred available version for the given tool chain or, 
     * if no available version supports the device, the highest available version 
     * (<code>Version.ZERO</code> if there is none).
     */
    public Version getHighestSupportedPreferredToolVersion( Device device, ICommonTypes.ToolChain toolChain )
    {
        final Version version = getHighestSupportedToolVersion(device, toolChain, true);
        // Used when no tool delivered with the IDE supports the device. It falls back to tools
        // from any location, and then to the highest available version.
        return (version == null || version == Version.ZERO ?
            getHighestSupportedToolVersion(device, toolChain, false) : version );
    }
    
    /**
     * Gets the highest supported available code generation tool version for the given tool chain. 
     * If the tool chain is <code>null</code>, then the highest version for all tool chains is 
     * used.
     * 
     * @param device the device supported by the desired code generation tool.
     * @param toolChain the tool chain of the desired code generation tools.
     * @return the highest supported available version for the given tool chain or, if no 
     *      available version supports the device, the highest available version 
     *      (<code>Version.ZERO</code> if there is none).
     */
    public Version getHighestSupportedToolVersion( Device device, ICommonTypes.ToolChain toolChain )
    {
        return getHighestSupportedToolVersion(device, toolChain, false);
    }
    
    public Version getHighestSupportedToolVersion(
        Device device, ICommonTypes.ToolChain toolChain, boolean limitToCCSDeliveredToolsOnly )
    {
        // The device must be non-null, because its ISA family is read immediately.
        final Set<CodegenToolDescriptor> tools = internalGetCodegenTools(device.getISAFamily());
        if( tools != null ){
            final IPath ccsToolsLocation = PathManager.INSTANCE.getCodegenDir();
            for( AToolDescriptor tool : tools ){
                if( toolChain == null || toolChain == tool.getVersion().toolChain ){
                    if( limitToCCSDeliveredToolsOnly ){
                        if( !ccsToolsLocation.isPrefixOf( tool.getLocation() ) ){
                            continue;
                        }
                    }
                    // As above, the first supporting tool in sorted order is taken as the highest.
                    if( device.isSupportedBy(tool.getVersion()) ){
                        return tool.getVersion();
                    }
                }
            }
        }
        // This fallback ignores device support. The returned version may therefore not support the
        // device, or may be Version.ZERO.
        return 
            getHighestAvailableToolVersion(
                device.getISAFamily(), toolChain, limitToCCSDeliveredToolsOnly );
    }

    public CodegenToolDescriptor getCodegenTool( ISAFamily isaFamily, 
        Version codegenToolVersion )
    {
        return (CodegenToolDescriptor) 
            findSupportedTool( codegenToolVersion, internalGetCodegenTools(isaFamily) );
    }

    public Version getBuildDefinitionVersion( ISAFamily isaFamily, Version codegenToolVersion )
    {
        // codegenToolVersion must be non-null. A null result means the ISA family has no tool type
        // for its tool chain.
        final CodegenToolType toolType = 
            CodegenToolType.getInstance(isaFamily, codegenToolVersion.toolChain);
        if( toolType == null ){
            return null;
        }
        return getToolDefinitionVersion( codegenToolVersion, CodegenToolDefinition.getInstances(toolType));
    }

    /**
     * Gets the version of the highest version of code generation tools that the CCS
     * IDE supports that is compatible with the given <code>codegenToolVersion</code>.
     * 
     * @param isaFamily the ISA family of the code generation tool.
     * @param codegenToolVersion the code generation tool version to match.
     * @return the version of the of the latest code generation tools that are compatible with 
     *         the code generation tools identified by the given <code>codegenToolVersion</code>.
     */
    public Version findSupportedCodegenToolVersion( 
        ISAFamily isaFamily, Version codegenToolVersion )
    {
        return findSupportedToolVersion(codegenToolVersion, internalGetCodegenTools(isaFamily));
    }
    
    /**
     * Gets the version of the highest version of code generation tools that the CCS
     * IDE supports that is compatible with the given <code>codegenToolVersion</code>.
     * 
     * @param device the device that must be supported by the code generation tool.
     * @param codegenToolVersion the code generation tool version to match.
     * @return the version of the of the latest code generation tools that are compatible with 
     * 		   the code generation tools identified by the given <code>codegenToolVersion</code>,
     * 		   or <code>null</code> if there is none or it does not support the device.
     */
    public Version findSupportedCodegenToolVersion( Device device, Version codegenToolVersion )
    {
        final Version toolVersion = 
            findSupportedToolVersion( codegenToolVersion, 
                internalGetCodegenTools(device.getISAFamily()) );
    	// Unlike the ISA family overload, this returns null when the matching version does not
    	// support the device.
    	if( toolVersion != null && device.isSupportedBy(toolVersion) ){
        	return toolVersion;
        }
        return null;
    }

    @Override
    protected Set<IPath> getDynamicDiscoveryPath()
    {
        final Set<IPath> dynamicDiscoveryPath = new LinkedHashSet<IPath>();
        // Products are visited in the order the discovery manager returns them. A tool location
        // shared by several products appears once.
        for( IProductType productType : 
            ProductDiscoveryManager.INSTANCE.getProductTypes() )
        {
            for( IProduct product : 
                ProductDiscoveryManager.INSTANCE.getProducts(productType) )
            {
                dynamicDiscoveryPath.addAll( product.getToolLocations() );
            }
        }
        
        return dynamicDiscoveryPath;
    }
}
