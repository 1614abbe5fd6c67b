package com.ti.ccstudio.project.core.internal.temp;

import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.common.project.core.internal.build.CTIConfigurationBuildMacroSupplier;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.cdt.core.cdtvariables.CdtVariableException;
import org.eclipse.cdt.core.cdtvariables.ICdtVariable;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.internal.core.cdtvariables.CdtVariableManager;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.ResourcesPlugin;

// Replaces the default CdtVariableManager. It supplies a default list
// delimiter when resolving values and adds the workspace path variables
// to the variables of the workspace (null) configuration.
//
@SuppressWarnings("restriction")
public class XCdtVariableManager extends CdtVariableManager
{
    
    /**
     * Set once in initialize() and never cleared, so the install is attempted at most once per
     * session.
     */
    private static boolean isInitialized;
    
    /**
     * Installs an instance of this class as the default CdtVariableManager.
     */
    public static synchronized void initialize()
    {
        // A repeat call returns at once, so the reflective swap runs at most once.
        if( isInitialized ){
            return;
        }
        try{
            // The default manager is created on demand. So make sure it
            // has been created before we override it.
            CdtVariableManager.getDefault();

            // fDefault is a static field, which is why set() below passes null as the target
            // object.
            Field f_fDefault = CdtVariableManager.class.getDeclaredField("fDefault");
            f_fDefault.setAccessible(true);
            f_fDefault.set(null, new XCdtVariableManager());
        }catch( Exception x ){
            // A failed swap is only logged, and callers keep using the existing default manager.
            ProjectCorePlugin.log(x);
        }finally{
            // Set even when the swap fails, so a failed install is never retried.
            isInitialized = true;
        }
    }
    
    @Override
    public String resolveValue( String value, String nonexistentMacrosValue, 
        String listDelimiter, ICConfigurationDescription cfg ) 
        throws CdtVariableException
    {
        // Set a default list delimiter if one is not provided.
        if( listDelimiter == null ){
            // Values that resolve to lists are joined with ";" whenever the caller passes no
            // delimiter.
            listDelimiter = ";";
        }
        return super.resolveValue(value, nonexistentMacrosValue, listDelimiter, cfg);
    }
    
    @Override
    public ICdtVariable[] getVariables( ICConfigurationDescription cfg )
    {
        // Keyed by name, so a duplicate name keeps its first position but takes the later
        // variable.
        Map<String, ICdtVariable> variables = new LinkedHashMap<String, ICdtVariable>();
        for( ICdtVariable variable : super.getVariables(cfg) ){
            variables.put(variable.getName(), variable);
        }
        // Add workspace path variable macros if not already defined
        if( cfg == null ){
            // Path variables are added only for the workspace (null) configuration, never for a
            // project configuration.
            final IPathVariableManager pathVariableManager = ResourcesPlugin.getWorkspace().getPathVariableManager();
            for( String pathVariableName : pathVariableManager.getPathVariableNames() ){
                // Names already defined by the superclass win over same-named path variables.
                if( !variables.containsKey(pathVariableName) ){
                    variables.put(
                        pathVariableName, 
                        CTIConfigurationBuildMacroSupplier.createPathMacro( 
                            pathVariableName, 
                            CTIProjectCoreUtils.asPath( pathVariableManager.getURIValue(pathVariableName) ) ));
                }
            }
        }
        return variables.values().toArray(new ICdtVariable[variables.size()]);
    }

}
