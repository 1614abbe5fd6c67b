/* Stand-in for the platform plug-in's AOptionCopierDelegate (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.initializer;

import com.ti.common.project.core.util.CTIProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;

/** Writes a converted option value into the target tool while build options are copied. */
public abstract class AOptionCopierDelegate {

	/** Sets the value as the tool's own value of the option. */
	public static final AOptionCopierDelegate SET = new AOptionCopierDelegate() {
		@Override
		public void copyOption(ITool t_tool, IOption t_option, Object value) throws BuildException {
			CTIProjectCoreUtils.setBuildOption(t_tool, t_option, value);
		}
	};

	/** Adds the value after the values the tool already has for a list option; sets it otherwise. */
	public static final AOptionCopierDelegate APPEND = new AOptionCopierDelegate() {
		@Override
		public void copyOption(ITool t_tool, IOption t_option, Object value) throws BuildException {
			CTIProjectCoreUtils.setBuildOption(t_tool, t_option, value, false);
		}
	};

	public abstract void copyOption(ITool t_tool, IOption t_option, Object value) throws BuildException;
}
