/* Stand-in for Eclipse CDT's IFileInfo (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public interface IFileInfo extends IResourceConfiguration {
}
