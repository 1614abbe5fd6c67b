/* Stand-in for the maker's platform CommonServiceCallback (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * A callback that records what it is told, for use when the caller of a service gives none. Errors,
 * warnings and infos also go into the context status, if one is set.
 */
public class CommonServiceCallback implements IServiceCallback {

	private final List<String> errors = new ArrayList<String>();
	private final List<String> warnings = new ArrayList<String>();
	private final List<String> infos = new ArrayList<String>();
	private final Map<IProject, String> newProjects = new LinkedHashMap<IProject, String>();
	private MultiStatus contextStatus;

	/** @return the status that handled messages are added to; a new one if none is set */
	public MultiStatus getContextStatus() {
		if (contextStatus == null)
			contextStatus = new MultiStatus("com.ti.common.project.core", 0, null, null); //$NON-NLS-1$
		return contextStatus;
	}

	/** @param status the status handled messages are added to from now on; <code>null</code> to stop */
	public void setContextStatus(MultiStatus status) {
		this.contextStatus = status;
	}

	private void addToContext(int severity, String message, int code) {
		if (contextStatus != null)
			contextStatus.add(new Status(severity, contextStatus.getPlugin(), code, message, null));
	}

	@Override
	public void handleError(String message, int code) {
		errors.add(message);
		addToContext(IStatus.ERROR, message, code);
	}

	@Override
	public void handleWarning(String message, int code) {
		warnings.add(message);
		addToContext(IStatus.WARNING, message, code);
	}

	@Override
	public void handleInfo(String message, int code) {
		infos.add(message);
		addToContext(IStatus.INFO, message, code);
	}

	@Override
	public void handleEvent(int event, Object data) {
	}

	@Override
	public void handleNewProject(IProject project, String origin) {
		newProjects.put(project, origin);
	}

	@Override
	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	public List<String> getErrors() {
		return Collections.unmodifiableList(errors);
	}

	public List<String> getWarnings() {
		return Collections.unmodifiableList(warnings);
	}

	public List<String> getInfos() {
		return Collections.unmodifiableList(infos);
	}

	public Map<IProject, String> getNewProjects() {
		return Collections.unmodifiableMap(newProjects);
	}
}
