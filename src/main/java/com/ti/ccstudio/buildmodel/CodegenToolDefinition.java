package com.ti.ccstudio.buildmodel;

import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.tools.AToolDefinition;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * A build model class representing a specific version of a
 * {@linkplain CodegenToolType code generation tool type}.
 */
public class CodegenToolDefinition
    extends AToolDefinition
{

//Static API

    /**
     * @return an unmodifiable set containing all instances of this class
     */
    public static Set<CodegenToolDefinition> getInstances()
    {
        // Ensures the build model has been loaded so the registries are populated before they are
        // read.
        BuildModelLoader.initialize();
        
        // A live read-only view: instances registered later appear in it, in registration order.
        return Collections.unmodifiableSet(instances.keySet());
    }

    /**
     * @param type
     * 
     * @return an unmodifiable set containing all version instances of this class having the
     *         given tool type
     */
    public static Set<CodegenToolDefinition> getInstances(CodegenToolType type)
    {
        BuildModelLoader.initialize();
        
        Set<CodegenToolDefinition> set = typesToInstances.get(type);
        
        if(set == null)
            return Collections.emptySet();
        
        return Collections.unmodifiableSet(set);
    }
    
    /**
     * Finds and returns the instance with the given definition version, if any.
     * Note that only the definition fields that are significant for substantive equivalence
     * are used to select the target instance. 
     * 
     * @param definitionVersion
     * 
     * @return the instance or <code>null</code> if none
     */
    static CodegenToolDefinition findInstance(ISAFamily isaFamily, Version definitionVersion)
    {
        BuildModelLoader.initialize();
        
        CodegenToolType type =
                CodegenToolType.getInstance(isaFamily, definitionVersion.toolChain);
        
        // The probe is built with isRealInstance false so it is not registered. Because each
        // instance maps to itself, an equal probe retrieves the registered instance.
        return instances.get(new CodegenToolDefinition(definitionVersion, type, false));
    }
    
    /**
     * Same as {@link #findInstance(ISAFamily, Version)}, but creates whatever kind of
     * instance is called for.
     * 
     * @param definitionVersion
     * 
     * @return the instance, if found, or a newly created instance
     */
    static synchronized CodegenToolDefinition createInstance(ISAFamily isaFamily, Version definitionVersion,
                                                             Version sourceToolVersion)
    {
        // The method is synchronized so that the lookup and the creation happen as one step for
        // concurrent createInstance callers.
        CodegenToolDefinition instance = findInstance(isaFamily, definitionVersion);
        
        if(instance == null)
        {
            ToolChain toolChain = definitionVersion.toolChain;
            CodegenToolType type =
                    CodegenToolType.getInstance(isaFamily, toolChain);
            
            ACodegenToolFactory factory =
                    ProjectCorePlugin.getDefault().getCodegenToolFactory(toolChain);
            
            // The TI toolchain always uses this base class. Other toolchains use their registered
            // factory, falling back to this class when there is no factory or it returns null.
            if(toolChain != ToolChain.TI && factory != null)
                instance = factory.createToolDefinition(definitionVersion, type);
            
            if(instance == null)
                instance = new CodegenToolDefinition(definitionVersion, type);
            
            // Set only on newly created instances; an instance found by findInstance keeps its
            // earlier source version.
            instance.sourceToolVersion = sourceToolVersion;
        }
        
        return instance;
    }

    /**
     * Each instance maps to itself so lookups by an equal probe return the canonical object.
     */
    private static Map<CodegenToolDefinition,CodegenToolDefinition> instances =
            new LinkedHashMap<CodegenToolDefinition,CodegenToolDefinition>();
    
    private static Map<CodegenToolType,Set<CodegenToolDefinition>> typesToInstances =
            new HashMap<CodegenToolType,Set<CodegenToolDefinition>>();
    
    private Version sourceToolVersion;

//Instance API

    /**
     * Constructor. NOTE: This constructor should generally not be used directly.
     * Use {@link #createInstance(ISAFamily, Version, Version)} when deriving new instances from existing
     * ones during project configuration. Use
     * {@link #findInstance(ISAFamily, Version)} or
     * {@link #getInstances()} to search out existing instances to use
     * during template parsing.
     * 
     * @param version
     * @param type
     */
    protected CodegenToolDefinition(Version version, CodegenToolType type)
    {
        this(version, type, true);
    }
    
    /**
     * Constructor. NOTE: This constructor should generally not be used directly.
     * Use {@link #createInstance(ISAFamily, Version, Version)} when deriving new instances from existing
     * ones during project configuration. Use
     * {@link #findInstance(ISAFamily, Version)} or
     * {@link #getInstances()} to search out existing instances to use
     * during template parsing.
     * 
     * @param version
     * @param type
     * @param isRealInstance for internal use only, controls global registration and
     *                       should always be <code>true</code> when set from within a subclass.
     */
    private CodegenToolDefinition(Version version, CodegenToolType type, boolean isRealInstance)
    {
        super(version, type);
    
        // Every real instance, including subclass instances, registers itself here. Only the
        // private probe path skips registration.
        if(isRealInstance)
            synchronized(CodegenToolDefinition.class)
            {
                instances.put(this, this);
                
                Set<CodegenToolDefinition> set = typesToInstances.get(type);
                
                if(set == null)
                    typesToInstances.put(type, set =
                            new LinkedHashSet<CodegenToolDefinition>());
                
                set.add(this);
            }
    }

    @Override
    public CodegenToolType getType()
    {
        return (CodegenToolType) super.getType();
    }
    
    /**
     * @return the version of the tool from which this version definition was selected or
     *         derived (including 'forward compatibility')
     */
    public Version getSourceToolVersion()
    {
        // Version.ZERO when no source tool version was ever recorded.
        return sourceToolVersion == null ? Version.ZERO : sourceToolVersion;
    }
}
