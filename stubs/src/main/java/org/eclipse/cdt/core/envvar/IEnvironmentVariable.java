/* Stand-in for Eclipse CDT's IEnvironmentVariable (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.envvar;

/**
 * A variable of a build's environment.
 */
public interface IEnvironmentVariable {

	String getName();

	String getValue();
}
