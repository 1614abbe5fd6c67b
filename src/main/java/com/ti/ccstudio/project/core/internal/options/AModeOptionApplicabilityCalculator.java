package com.ti.ccstudio.project.core.internal.options;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.cdt.managedbuilder.core.ITool;

/**
 * Base of the applicability calculators for options governed by a mode option of their tool. The
 * mode option is an enumerated option whose value IDs end with {@code .automatic}, {@code .manual}
 * or {@code .manualStrict}; a tool without the mode option is in automatic mode.
 */
abstract class AModeOptionApplicabilityCalculator implements IOptionApplicability
{
    static final String MODE__AUTOMATIC = "automatic"; //$NON-NLS-1$
    static final String MODE__MANUAL = "manual"; //$NON-NLS-1$
    static final String MODE__MANUAL_STRICT = "manualStrict"; //$NON-NLS-1$

    /**
     * @return the mode selected by the given mode option: the part of its value after the last dot.
     */
    static String getMode(IOption modeOption)
    {
        if( modeOption == null ) { return MODE__AUTOMATIC; }
        Object value = modeOption.getValue();
        if( value == null ) { value = modeOption.getDefaultValue(); }
        if( value == null ) { return MODE__AUTOMATIC; }
        String s = value.toString();
        return s.substring(s.lastIndexOf('.') + 1);
    }

    /**
     * @return <code>true</code> if the given option is in effect in the tool's current mode.
     */
    protected abstract boolean isApplicable(ITool tool, IOption option);

    @Override
    public boolean isOptionUsedInCommandLine(IBuildObject configuration, IHoldsOptions holder, IOption option)
    {
        if( !(holder instanceof ITool) ) { return true; }
        return isApplicable((ITool) holder, option);
    }
}
