package com.ti.ccstudio.project.core.internal.variables;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;

/**
 * Resolves the CG_TOOL_ROOT variable to the location of the project's
 * codegen tool.
 */
public class CCSPathVariableResolver__CG_TOOL_ROOT extends
		    BaseCCSPathVariableResolver
{
    // =========================================================================
    // Inherited Methods (Template Method)

    @Override
    protected boolean requiresAccessToProjectModel ()
    {
        // True because the value is read from the project's ISA family and codegen version.
        return true;
    }

    @Override
    protected String[] doGetVariableNames (String name,
                                           IResource resourceInContext)
    {
        return new String[] {VAR__CG_TOOL_ROOT};
    }

    @Override
    protected String doGetValue (String name,
                                 IResource resourceInContext)
    {
        // Get the project.
        final IProject project = resourceInContext.getProject();
        
        // resourceInContext is dereferenced above before this check, so it must not be null even
        // for names this resolver does not serve.
        if (VAR__CG_TOOL_ROOT.equals(name))
        {
            // Any exception from the lookups or from canonicalizing is swallowed, and the method
            // returns null.
            try
            {
                // Get the ISA family.
                final ISAFamily isaFamily =
                    ProjectCoreUtils.getISAFamily(project);
                
                // Get the Codegen version.
                final Version cgtVersion = 
                    ProjectCoreUtils.getCodegenVersion(project);
                
                // Get the codegen tool location based on the ISA family and CGT
                // version.
                final CodegenToolDescriptor tool =
                    CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(
                        isaFamily, cgtVersion);
                
                // No tool matches this ISA family and codegen version, so the variable stays
                // unresolved.
                if (tool == null)
                    return null;
                
                final File toolLocationAsFile = 
                    tool.getLocation().toFile().getCanonicalFile();
                
                return CTIProjectCoreUtils.asURI(toolLocationAsFile.getAbsolutePath()).toString();
            }
            catch (Exception exc)
            {
                // The variable cannot be resolved; fall through to null.
            }
        }

        return null;
    }
}
