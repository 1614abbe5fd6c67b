/* Stand-in for Eclipse CDT's IBuildDescription (not available here): the resources and steps of a configuration's build. */
package org.eclipse.cdt.managedbuilder.buildmodel;

public interface IBuildDescription {
	IBuildResource[] getResources();
}
