/* Stand-in for Eclipse CDT's IEnvironmentVariableProvider (not available here): the build environment of a configuration. */
package org.eclipse.cdt.managedbuilder.envvar;

import org.eclipse.cdt.core.envvar.IEnvironmentVariable;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;

public interface IEnvironmentVariableProvider {
	/** The environment variables of the configuration's builds, with build macros in their values resolved if asked. */
	IEnvironmentVariable[] getVariables(IConfiguration cfg, boolean resolveMacros);
}
