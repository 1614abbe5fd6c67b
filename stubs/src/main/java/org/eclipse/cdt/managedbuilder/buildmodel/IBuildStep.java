/* Stand-in for Eclipse CDT's IBuildStep (not available here): one tool invocation of a build description. */
package org.eclipse.cdt.managedbuilder.buildmodel;

import org.eclipse.cdt.managedbuilder.core.ITool;

public interface IBuildStep {
	ITool getTool();
}
