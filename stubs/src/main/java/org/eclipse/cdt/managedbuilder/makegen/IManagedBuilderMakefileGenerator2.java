/* Stand-in for Eclipse CDT's IManagedBuilderMakefileGenerator2 (not available here): initialization per build kind. */
package org.eclipse.cdt.managedbuilder.makegen;

import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IManagedBuilderMakefileGenerator2 extends IManagedBuilderMakefileGenerator {
	void initialize(int buildKind, IConfiguration cfg, IBuilder builder, IProgressMonitor monitor);
}
