/* Stand-in for Eclipse CDT's IBuildResource (not available here): a file read or produced by a build description. */
package org.eclipse.cdt.managedbuilder.buildmodel;

import org.eclipse.core.runtime.IPath;

public interface IBuildResource {
	IPath getFullPath();

	boolean needsRebuild();

	boolean isRemoved();

	IBuildStep getProducerStep();
}
