/* Stand-in for the platform plug-in's AProjectInitializer (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.initializer;

import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IManagedProject;

/** Initializes a new managed project from initializer arguments (see {@link CTIInitializerCommand}). */
public abstract class AProjectInitializer {

	protected final IManagedProject project;

	protected AProjectInitializer(IManagedProject project) {
		this.project = project;
	}

	public void initialize(Map<String, Object> arguments) {
		doInitialize(arguments);
	}

	protected abstract void doInitialize(Map<String, Object> arguments);
}
