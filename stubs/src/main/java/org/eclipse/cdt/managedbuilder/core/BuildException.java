/* Stand-in for Eclipse CDT's BuildException (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

public class BuildException extends Exception {
	private static final long serialVersionUID = 1L;

	public BuildException(String msg) {
		super(msg);
	}
}
