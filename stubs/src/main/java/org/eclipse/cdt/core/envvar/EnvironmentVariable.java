/* Stand-in for Eclipse CDT's EnvironmentVariable (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.core.envvar;

/**
 * A named value of a build's environment.
 */
public class EnvironmentVariable implements IEnvironmentVariable {

	private final String name;
	private final String value;

	public EnvironmentVariable(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getValue() {
		return value;
	}
}
