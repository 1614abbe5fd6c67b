package com.ti.ccstudio.project.core.internal.options;

import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;

/**
 * Applicability of the memory specification options of a tool: in automatic mode the build supplies
 * the memory specification file, so the user's options apply only in manual mode.
 */
public class MemspecOptionApplicabilityCalculator extends AModeOptionApplicabilityCalculator
{
    /** @return <code>true</code> if the build supplies the tool's memory specification. */
    public static boolean inAutomaticMode(ITool tool)
    {
        return MODE__AUTOMATIC.equals(getMode(CTIProjectCoreUtils.getOptionByTag(tool, "MEM_SPEC_MODE"))); //$NON-NLS-1$
    }

    @Override
    protected boolean isApplicable(ITool tool, IOption option)
    {
        return !inAutomaticMode(tool);
    }
}
