/* Stand-in for the platform plug-in's IXManagedOutputNameProvider (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.build;

import org.eclipse.cdt.managedbuilder.core.IManagedOutputNameProvider;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.runtime.IPath;

/** Output name provider that also reports every output of a build kind and the files the outputs reference. */
public interface IXManagedOutputNameProvider extends IManagedOutputNameProvider {

	IPath[] getAllOutputNames(ITool tool, IPath[] inputs, int buildKind);

	IPath[] getReferencedNames(ITool tool, IPath[] inputs);
}
