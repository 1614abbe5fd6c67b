/*
 * Turns a tool-specific option path into an IPath, but only when the string starts with a macro
 * reference "${". That string is expanded with the option and tool as context, and a path is built
 * from the result. Null input, strings that do not start with a macro, and expansions that do not
 * give exactly one value all return null.
 */
package com.ti.ccstudio.project.core.internal.build;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.core.XTIPath;

import java.util.Collections;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionPathConverter;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;

/**
 * This is the implementation of the IOptionPathConverter.
 *
 */
public class OptionPathConverter implements IOptionPathConverter
{

    /**
     * Default constructor
     */
    public OptionPathConverter()
    {
    }

    /* (non-Javadoc)
     * @see org.eclipse.cdt.managedbuilder.core.IOptionPathConverter#convertToPlatformLocation(java.lang.String, org.eclipse.cdt.managedbuilder.core.IOption, org.eclipse.cdt.managedbuilder.core.ITool)
     */
    @Override
    public IPath convertToPlatformLocation(String toolSpecificPath, IOption option, ITool tool)
    {
        if (toolSpecificPath == null) {
            return null;
        }

        // Watch for the macro case
        if (toolSpecificPath.startsWith("${")) { //$NON-NLS-1$
            List<String> paths = ProjectCoreUtils.expandMacros(Collections.singletonList(toolSpecificPath), option, tool);
            // Zero or several expanded values cannot map to a single path, so those cases fall
            // through to null.
            if (paths.size() == 1) {
                String oneValue = paths.get(0);
                return XTIPath.fromOSString(oneValue);
            }
        }

        return null;
    }

}
