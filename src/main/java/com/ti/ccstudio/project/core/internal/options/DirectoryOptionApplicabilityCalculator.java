package com.ti.ccstudio.project.core.internal.options;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;

/**
 * Applicability of the output directory options of a tool, as selected by its directory mode option:
 * the {@code *__AUTOMATIC} directory options apply in automatic mode, the other directory options in
 * the manual modes.
 */
public class DirectoryOptionApplicabilityCalculator extends AModeOptionApplicabilityCalculator
{
    /** @return <code>true</code> if the tool derives its output directories automatically. */
    public static boolean inAutomaticMode(ITool tool)
    {
        return MODE__AUTOMATIC.equals(getMode(ProjectCoreUtils.getDirectoryModeOption(tool)));
    }

    /** @return <code>true</code> if the entered directory prefixes the paths derived from the project structure. */
    public static boolean inManualMode(ITool tool)
    {
        return MODE__MANUAL.equals(getMode(ProjectCoreUtils.getDirectoryModeOption(tool)));
    }

    /** @return <code>true</code> if the entered directory is used as is. */
    public static boolean inManualStrictMode(ITool tool)
    {
        return MODE__MANUAL_STRICT.equals(getMode(ProjectCoreUtils.getDirectoryModeOption(tool)));
    }

    /**
     * In the manual mode the compiler command line generator composes the object directory flag from the entered
     * directory itself, so that option's own flag is left out then.
     */
    @Override
    public boolean isOptionUsedInCommandLine(IBuildObject configuration, IHoldsOptions holder, IOption option)
    {
        if( holder instanceof ITool && inManualMode((ITool) holder) ) {
            IOption objDirectoryOption = ProjectCoreUtils.getObjDirectoryOption((ITool) holder);
            if( objDirectoryOption != null && objDirectoryOption.getBaseId().equals(option.getBaseId()) ) { return false; }
        }
        return super.isOptionUsedInCommandLine(configuration, holder, option);
    }

    @Override
    protected boolean isApplicable(ITool tool, IOption option)
    {
        String baseId = option.getBaseId();
        if( baseId != null && baseId.endsWith("__AUTOMATIC") ) { //$NON-NLS-1$
            return inAutomaticMode(tool);
        }
        return !inAutomaticMode(tool);
    }
}
