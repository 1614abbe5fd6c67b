package com.ti.ccstudio.project.core.internal.options;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.ITool;

/**
 * Composes the value of the output file option of a tool from the build artifact name of its
 * configuration.
 */
public class OutputFileOptionValueHandler
{
    /**
     * @return the artifact name of the configuration with the extension of the tool's primary
     *         output (the configuration's artifact extension for its target tool), e.g.
     *         {@code ${ProjName}.out}.
     */
    public static String composeOutputFileName(IConfiguration configuration, ITool tool)
    {
        String extension = null;
        if( tool == configuration.getTargetTool() ) {
            extension = configuration.getArtifactExtension();
        }
        if( extension == null || extension.isEmpty() ) {
            IOutputType outputType = tool.getPrimaryOutputType();
            if( outputType != null ) {
                String[] extensions = outputType.getOutputExtensions(tool);
                if( extensions != null && extensions.length > 0 ) { extension = extensions[0]; }
            }
        }
        String name = configuration.getArtifactName();
        return (extension == null || extension.isEmpty()) ? name : name + '.' + extension;
    }
}
