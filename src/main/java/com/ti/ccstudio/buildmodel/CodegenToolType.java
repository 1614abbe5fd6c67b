/*
 * Keeps a registry of code generation tool types, one per ISA family and toolchain, and detects
 * the version of a compiler installed in a directory. Every constructor call registers the new
 * instance in a sorted set and in a family-to-toolchain index, which the static lookups read after
 * BuildModelLoader.initialize(). createInstance returns an existing entry, or lets the toolchain's
 * factory build one for non-TI toolchains, falling back to this class. readToolProperties finds
 * the compiler under bin/, runs it with version options and caches the parsed result per
 * executable, and testForRecognizedToolVersion checks that result against this type's tool family.
 */
package com.ti.ccstudio.buildmodel;

import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.tools.AToolType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.core.runtime.Platform;

/**
 * A build model class representing a type of code generation tools without regard
 * for version particulars.
 */
public class CodegenToolType
    extends AToolType
{

//Static API

    /**
     * @return an unmodifiable set containing all instances of this class
     */
    public static Set<CodegenToolType> getInstances()
    {
        BuildModelLoader.initialize();

        return Collections.unmodifiableSet(instances);
    }
    
    /**
     * Retrieves the instance of this class associated with the given
     * ISA family.
     * 
     * @param isaFamily the {@linkplain ISAFamily ISA family} of interest
     * @param toolChain the toolchain of interest
     * 
     * @return the instance or <code>null</code> if none
     */
    public static CodegenToolType getInstance(ISAFamily isaFamily, ToolChain toolChain)
    {
        BuildModelLoader.initialize();

        CodegenToolType retValue = null;
        
        // Two-level lookup; null is returned when either the family or the toolchain has no
        // registered type.
        Map<ToolChain, CodegenToolType> map = instanceIndex.get(isaFamily);
        
        if(map != null)
            retValue = map.get(toolChain);
        
        return retValue;
    }
    
    /**
     * Finds and returns the instance with the given type definition, if any.
     * 
     * @param isaFamily
     * @param toolChain
     * 
     * @return the instance or <code>null</code> if none
     */
    static CodegenToolType findInstance(ISAFamily isaFamily, ToolChain toolChain)
    {
        return getInstance(isaFamily, toolChain);
    }
    
    /**
     * Same as {@link #findInstance(ISAFamily, ToolChain)}, but creates whatever kind of
     * instance is called for.
     * 
     * @param isaFamily
     * 
     * @param toolChain
     * 
     * @return the instance, if found, or a newly created instance
     */
    static synchronized CodegenToolType createInstance(ISAFamily isaFamily, ToolChain toolChain)
    {
        // Static synchronized takes the same class lock as the constructor, so concurrent
        // createInstance calls cannot both miss the lookup and each build a type.
        CodegenToolType instance = findInstance(isaFamily, toolChain);
        
        if(instance == null)
        {
            ACodegenToolFactory factory =
                    ProjectCorePlugin.getDefault().getCodegenToolFactory(toolChain);
            
            // The TI toolchain always uses this class, and a factory that returns null also falls
            // back to it.
            if(toolChain != ToolChain.TI && factory != null)
                instance = factory.createToolType(isaFamily, toolChain);
            
            if(instance == null)
                instance = new CodegenToolType(isaFamily, toolChain); 
        }
        
        return instance;
    }
    
    /**
     * TreeSet without a comparator, so ordering and duplicate detection rely on the natural
     * ordering of the instances.
     */
    private static Set<CodegenToolType> instances =
            new TreeSet<CodegenToolType>();
    
    /**
     * Index from ISA family to toolchain to type; a later constructor call with the same pair
     * replaces the earlier entry in this map.
     */
    private static Map<ISAFamily,Map<ToolChain, CodegenToolType>> instanceIndex =
            new HashMap<ISAFamily,Map<ToolChain, CodegenToolType>>();
    
//Instance API

    /**
     * Constructor.
     */
    private CodegenToolType(ISAFamily isaFamily, ToolChain toolChain)
    {
        this(generateToolTypeId(isaFamily), isaFamily.getBuildToolFamilyName(),
             isaFamily, toolChain, generateRootMacroName(isaFamily));
    }
    
    /**
     * Constructor.
     * 
     * @param id
     * @param name
     * @param isaFamily
     * @param toolChain
     * @param rootMacroName
     */
    protected CodegenToolType(String id, String name, ISAFamily isaFamily, ToolChain toolChain,
                              String rootMacroName)
    {
        super(id, name, rootMacroName);
        
        this.isaFamily = isaFamily;
        this.toolChain = toolChain;
        
        // Registration happens in the constructor, so every instance, including subclass
        // instances, is indexed as soon as it is built.
        synchronized(CodegenToolType.class)
        {
            instances.add(this);
            
            Map<ToolChain, CodegenToolType> map = instanceIndex.get(isaFamily);
            
            if(map == null)
                instanceIndex.put(isaFamily, map =
                        new HashMap<ToolChain, CodegenToolType>());
            
            map.put(toolChain, this);
        }
    }
    
    /**
     * @return the {@linkplain ISAFamily instruction set architecture family}
     *         to which the tools represented by this object belong
     */
    public ISAFamily getISAFamily()
    {
        return isaFamily;
    }
    
    /**
     * @return the toolchain to which the tools represented by this object belong
     */
    public ToolChain getToolChain()
    {
        return toolChain;
    }
    
    /**
     * @return binary parser ID
     */
    public String getBinaryParserId()
    {
        String id = isaFamily.getBinaryParserId();
        
        // Families that give no binary parser id get the COFF parser id.
        if(id == null)
            id = "com.ti.ccstudio.binaryparser.CoffParser";
        
        return id;
    }
    
    public String getDefaultExecutableExtension()
    {
    	return DEFAULT__EXECUTABLE_EXT;
    }
    
    public String getDefaultStaticLibraryExtension()
    {
    	return DEFAULT__STATIC_LIBRARY_EXT;
    }
    
    /**
     * @return all linker command file extensions, primary first, for this
     *         tool type
     */
    public String[] getDefaultLinkerCommandFileExtensions()
    {
        return DEFAULT__LINKER_COMMAND_FILE_EXTS;
    }
    
    public String[] getApplicableToolTags(String compilerToolTag, String linkerToolTag)
    {
        return new String[] {compilerToolTag, linkerToolTag};
    }
    
    public ToolProperties readToolProperties(File toolDirectory)
    {
        // Boundaries are tried in the order the family returns them. The first executable whose
        // probe yields properties wins, and null means none did.
        for(Version v : isaFamily.getBuildToolVersionBoundaries(toolChain))
        {
            File f = findToolExecutable(toolDirectory, v, "cl");

            if(f != null)
            {
                ToolProperties props = getToolProperties(f, isaFamily);

                if(props != null)
                    return props;
            }
        }
        
        return null;
    }
    
    public Version testForRecognizedToolVersion(ToolProperties properties)
    {
        // Only properties created by this class can be adapted; anything else is not recognized.
        TIToolProperties tp = TIToolProperties.adapt(properties);
        
        if(tp == null)
            return null;
        
        // Family names compare case-insensitively.
        if(!tp.toolFamily.equalsIgnoreCase(isaFamily.getBuildToolFamilyName()))
            return null;
        
        return Version.parse(properties.version);
    }
    
    /**
     * Static and synchronized, so only one probe runs at a time and all types share the cache. The
     * family name stored for a file is the one from the first call for that file.
     */
    private static synchronized ToolProperties getToolProperties(File f, ISAFamily isaFamily)
    {
        TIToolProperties p = toolPropertiesCache.get(f);
        
        if(p == null)
        {
            // The file is marked invalid before probing, so an exception or unusable output leaves
            // it invalid, and later calls return null without running it again.
            toolPropertiesCache.put(f, p = TIToolProperties.INVALID);
            
            try
            {
                // Three version options are tried in turn, moving on only while the output is
                // empty or contains WARNING or ERROR.
                String[] cmd = new String[] {f.getAbsolutePath(), "--full_compiler_version"};            
                Process proc = Runtime.getRuntime().exec(cmd);
                String out = readSTDOut(proc);
                
                if(!isParseableToolOutput(out))
                {
                    cmd = new String[] {f.getAbsolutePath(), "--compiler_revision"};
                    proc = Runtime.getRuntime().exec(cmd);
                    out = readSTDOut(proc);
                    
                    if(!isParseableToolOutput(out))
                    {
                        cmd = new String[] {f.getAbsolutePath(), "--tool_version"};
                        proc = Runtime.getRuntime().exec(cmd);
                        out = readSTDOut(proc);
                        // For the last option, only the text after "Version " up to the line end
                        // is kept; 8 is the length of "Version " with its space. Output containing
                        // Version 5.2.1 followed by a newline yields 5.2.1.
                        int version_p = out.indexOf("Version ");
                        
                        if(version_p != -1)
                        {
                            int line_sep_p = out.indexOf('\n', version_p);
                            
                            if(line_sep_p == -1)
                                line_sep_p = out.length();
                            
                            out = out.substring(version_p + 8, line_sep_p);
                        }
                    }
                }
                
                if(out != null)
                    out = out.trim();
                
                // output that cannot be parsed leaves the tool marked as invalid
                if(!isParseableToolOutput(out))
                    return null;
                
                toolPropertiesCache.put(f, p = new TIToolProperties(out, isaFamily.getBuildToolFamilyName()));
            }
            catch(Exception x)
            {
                ProjectCorePlugin.log(x);
            }
        }
            
        // Identity check against the sentinel stored before probing.
        if(p == TIToolProperties.INVALID)
            return null;
        
        return p.serializable;
    }

    public File findToolExecutable(File toolDirectory, Version toolVersion, String toolNameSeed)
    {
        String executablePath =
                "bin/" + isaFamily.getBuildToolName(toolNameSeed, toolVersion);
        
        File f = new File(toolDirectory, executablePath);

        // The bare name is tried first on every OS.
        if(f.isFile())
            return f;
        
        // On Windows, the .exe and then the .cmd forms are also tried, in that order.
        if(Platform.OS_WIN32.equals(Platform.getOS()))
        {
            f = new File(toolDirectory, executablePath + ".exe");

            if(f.isFile())
                return f;

            f = new File(toolDirectory, executablePath + ".cmd");

            if(f.isFile())
                return f;
        }

        return null;
    }
    
    private static class TIToolProperties
    {
        /**
         * Sentinel cached for executables whose probe failed; it is compared by identity.
         */
        private static final TIToolProperties INVALID =
        		new TIToolProperties(ToolProperties.INVALID);
        
        private static final String PROP__TOOL_FAMILY = "toolFamily";

        public static TIToolProperties adapt(ToolProperties props)
        {
            if(props.wasCreatedBy(CodegenToolType.class))
                return new TIToolProperties(props);
            
            return null;
        }

        /**
         * Builds new properties tagged as created by CodegenToolType and stores the family under
         * toolFamily, so adapt and the private constructor can read it back.
         */
        public TIToolProperties(String version, String toolFamily)
        {
            this.serializable =
                    new ToolProperties(version, CodegenToolType.class);
            
            this.serializable.set(PROP__TOOL_FAMILY, this.toolFamily = toolFamily);
        }

        private TIToolProperties(ToolProperties props)
        {
            this.serializable = props;
            this.toolFamily = props.get(PROP__TOOL_FAMILY);
        }

        public final ToolProperties serializable;
        public final String toolFamily;
    }
    
    
    
    /**
     * Closes the error stream first, reads standard output in 32-byte blocks until end of stream,
     * then closes the process's input stream and waits for it to exit. Read errors are ignored, so
     * whatever was read so far is returned, decoded with the platform default charset.
     */
    protected static String readSTDOut(Process proc)
    {
        InputStream istream = proc.getInputStream();
        ByteArrayOutputStream output = null;
        
        try
        {
            proc.getErrorStream().close();
            
            output = new ByteArrayOutputStream();
            byte[] block = new byte[32];
            int count;
            
            for(count = istream.read(block);
                count != -1;
                count = istream.read(block))
            {
                output.write(block, 0, count);
            }
        }
        catch(IOException x)
        {
        }
        finally
        {
            try
            {
                if(output != null)
                    output.close();
            }
            catch(IOException x)
            {
            }
            
            try
            {
                istream.close();
            }
            catch(IOException x)
            {
            }
            
            try
            {
                proc.getOutputStream().close();
            }
            catch(IOException x)
            {
            }
            
            try
            {
                proc.waitFor();
            }
            catch(InterruptedException x)
            {
                // Restores the interrupt flag so callers can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
        
        return output.toString();
    }
    
    private static boolean isParseableToolOutput(String value)
    {
        // The WARNING and ERROR checks are case-sensitive.
        if(value == null || value.isEmpty() ||
           value.contains("WARNING") || value.contains("ERROR"))
        {
            return false;
        }
        
        return true;
    }
    
    private static String generateToolTypeId(ISAFamily isaFamily)
    {
        // An ISA family id of ABC gives the type id com.ti.ccstudio.ABC.
        return "com.ti.ccstudio." + isaFamily.getId();
    }
    
    private static String generateRootMacroName(ISAFamily isaFamily)
    {
        // An ISA family id of ABC gives the macro name ABC_CG_ROOT.
        return isaFamily.getId() + "_CG_ROOT";
    }
    
    private static final String DEFAULT__EXECUTABLE_EXT = "out";
    private static final String DEFAULT__STATIC_LIBRARY_EXT = "lib";
    private static final String[] DEFAULT__LINKER_COMMAND_FILE_EXTS = {"cmd"};
    
    /**
     * Keyed by executable File. Entries are never removed and one is stored before each probe, so
     * each executable is probed at most once while this class is loaded.
     */
    private static Map<File,TIToolProperties> toolPropertiesCache =
            new HashMap<File,TIToolProperties>();
    
    protected final ISAFamily isaFamily;
    protected final ToolChain toolChain;
}
