package com.ti.ccstudio.project.core.internal.options;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;

/**
 * Applicability of the preprocessor dependency options of a tool: in automatic mode the build
 * generates the dependencies itself, so the user's preprocessor options apply only in manual mode.
 */
public class PreprocOptionApplicabilityCalculator extends AModeOptionApplicabilityCalculator
{
    /** @return <code>true</code> if the build generates the dependencies of the tool's sources. */
    public static boolean inAutomaticMode(ITool tool)
    {
        return MODE__AUTOMATIC.equals(getMode(ProjectCoreUtils.getPreprocModeOption(tool)));
    }

    @Override
    protected boolean isApplicable(ITool tool, IOption option)
    {
        return !inAutomaticMode(tool);
    }
}
