/* Stand-in for Eclipse CDT's IOptionContextData (not available here): the option whose value macros are resolved for. */
package org.eclipse.cdt.managedbuilder.macros;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IOption;

public interface IOptionContextData {
	IOption getOption();

	/** The configuration (or other build object) the holder belongs to. */
	IBuildObject getParent();
}
