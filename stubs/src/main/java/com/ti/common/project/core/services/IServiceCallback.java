/* Stand-in for the maker's platform IServiceCallback (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.services;

import org.eclipse.core.resources.IProject;

/**
 * Receives the messages and events a project service produces while it runs.
 */
public interface IServiceCallback {

	void handleError(String message, int code);

	/** @param data what the error is about (an exception, the object searched, ...); by default ignored */
	default void handleError(String message, int code, Object data) {
		handleError(message, code);
	}

	void handleWarning(String message, int code);

	void handleInfo(String message, int code);

	/** @param event an event id defined by the service; @param data event-specific data */
	void handleEvent(int event, Object data);

	/** @param origin where the project came from, e.g. a project spec or folder */
	void handleNewProject(IProject project, String origin);

	/** @return <code>true</code> once an error was handled */
	boolean hasErrors();
}
