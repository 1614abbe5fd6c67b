/* Stand-in for the platform plug-in's ModelChangeLogger (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.model;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDateTime;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/**
 * Appends notes about changes made to a project's build model to <code>project.log</code> in the
 * project's working location of the common project core.
 */
public class ModelChangeLogger {

	public static final String LOG_FILE_NAME = "project.log"; //$NON-NLS-1$

	private final IProject project;

	public ModelChangeLogger(IProject project) {
		this.project = project;
	}

	/** @return the log file, or null when the project has no working location */
	public IPath getLogFile() {
		if (project == null || !project.isAccessible()) {
			return null;
		}
		return project.getWorkingLocation("com.ti.common.project.core").append(LOG_FILE_NAME); //$NON-NLS-1$
	}

	public void logNote(IBuildObject object, String message) {
		log("NOTE", object, message); //$NON-NLS-1$
	}

	public void logWarning(IBuildObject object, String message) {
		log("WARNING", object, message); //$NON-NLS-1$
	}

	public void logError(IBuildObject object, String message) {
		log("ERROR", object, message); //$NON-NLS-1$
	}

	private synchronized void log(String severity, IBuildObject object, String message) {
		IPath file = getLogFile();
		if (file == null) {
			return;
		}
		try (PrintWriter out = new PrintWriter(new FileWriter(file.toFile(), true))) {
			out.println(LocalDateTime.now() + " " + severity + " [" //$NON-NLS-1$ //$NON-NLS-2$
					+ (object != null ? object.getName() : project.getName()) + "] " + message); //$NON-NLS-1$
		} catch (IOException x) {
			// the log is best effort: a failing log must not fail the model change
		}
	}
}
