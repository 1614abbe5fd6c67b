/* Stand-in for Eclipse CDT's IConsole (not available here): the build console a builder writes to. */
package org.eclipse.cdt.core.resources;

import org.eclipse.cdt.core.ConsoleOutputStream;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public interface IConsole {
	/** Starts the console of the project; the streams write to it from now on. */
	void start(IProject project);

	ConsoleOutputStream getOutputStream() throws CoreException;

	ConsoleOutputStream getInfoStream() throws CoreException;
}
