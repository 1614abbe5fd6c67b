package com.ti.ccstudio.buildmodel;

import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.tools.AToolDescriptor;

import java.util.Set;

import org.eclipse.core.runtime.IPath;

/**
 * Descriptor of an installed code generation tool.
 */
public class CodegenToolDescriptor
    extends AToolDescriptor
{
    
//Static API
    
    /**
     * Creates a <code>CodegenToolDescriptor</code> using the given definition with
     * the tool installed at the given location.
     * 
     * @param toolVersion version/build info for the code generation tool at the given
     *            location
     * @param location the root directory on the file system where the tool is installed
     * @param definition the definition on which basis this tool descriptor is constructed
     * @return the descriptor instance constructed
     */
    public static synchronized CodegenToolDescriptor createInstance(Version toolVersion, IPath location,
                                                           CodegenToolDefinition definition)
    {
        // There is no registry here; unless a factory returns a shared object, each call yields a
        // new descriptor.
        CodegenToolDescriptor instance = null;
        
        ToolChain toolChain = toolVersion.toolChain;
        ACodegenToolFactory factory =
                ProjectCorePlugin.getDefault().getCodegenToolFactory(toolChain);
            
        // Same selection rule as CodegenToolDefinition: TI always gets this class, and other
        // toolchains get their factory's descriptor when the factory is present and returns one.
        if(toolChain != ToolChain.TI && factory != null)
            instance = factory.createToolDescriptor(toolVersion, location, definition);
        
        if(instance == null)
            instance =
                    new CodegenToolDescriptor(toolVersion, location, definition);
        
        return instance;
    }

//Instance API

    /**
     * Constructor for internal use only. NOTE:
     * Use {@link #createInstance(Version, IPath, CodegenToolDefinition)} to hook into global
     * code generation tool descriptor operations.
     * 
     * @param toolVersion version/build info for the code generation tool at the given
     *            location
     * @param location the root directory on the file system where the tool is installed
     * @param toolDefinition the definition on which basis this tool descriptor is constructed
     */
    protected CodegenToolDescriptor(Version toolVersion, IPath location,
                                    CodegenToolDefinition toolDefinition)
    {
        super(toolVersion, location, toolDefinition);
    }

    @Override
    public CodegenToolDefinition getDefinition()
    {
        return (CodegenToolDefinition) super.getDefinition();
    }

    /**
     * @return <code>true</code> if this instance supports associated hex utilities;
     *         otherwise <code>false</code>
     */
    public boolean supportsHexUtility()
    {
        // Base behavior is always true; factory-created subclasses may override it.
        return true;
    }
    
    /**
     * @return the include directory in this descriptor's installation directory 
     */
    public IPath getIncludeDirectory()
    {
        // The path is not checked for existence, unlike getLibSourceDirectory.
        return getLocation().append("include");
    }

    /**
     * @return the lib directory in this descriptor's installation directory 
     */
    public IPath getLibDirectory()
    {
        return getLocation().append("lib");
    }

    /**
     * @return the lib/src directory in this descriptor's installation directory,
     *         if installed and found, otherwise <code>null</code>
     */
    public IPath getLibSourceDirectory()
    {
        // Checked against the file system on every call, so the result can change after
        // installation.
        IPath libSrcPath = getLocation().append("lib/src");
        
        if(!libSrcPath.toFile().isDirectory())
            libSrcPath = null;
        
        return libSrcPath;
    }
    
    /**
     * @param libraryName name of the library as referenced by this tool
     * 
     * @return the library completed name understood by the linker
     */
    public String composeLibraryReference(String libraryName)
    {
        // Base behavior returns the name unchanged.
        return libraryName;
    }

    /**
     * @param option compiler option needing resolution in the context
     *               of this tool
     * 
     * @return <code>true</code> if this option is required at link time,
     *         otherwise <code>false</code>
     */
    public boolean isLinkTimeCriticalCompilerFlag(String option)
    {
        // Base behavior treats every option as link-time critical.
        return true;
    }
    
    /**
     * @param compilerOptions raw compiler option set
     * 
     * @return the subset of critical options that actually need resolution
     *         in the context of this tool
     */
    public Set<String> filterLinkTimeCriticalCompilerFlags(Set<String> compilerOptions)
    {
        // Returns the argument set itself rather than a subset copy, so a change by the caller
        // affects the input set.
        return compilerOptions;
    }
}
