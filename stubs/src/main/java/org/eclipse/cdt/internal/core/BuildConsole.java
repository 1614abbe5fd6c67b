/* Stand-in for Eclipse CDT's build console (a UI part, not available here): keeps the text of each project's last build. */
package org.eclipse.cdt.internal.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.cdt.core.ConsoleOutputStream;
import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.core.resources.IProject;

/**
 * One console per project, as CDT shows them; starting it clears the text of the previous build. The host reads
 * the lines with {@link #getLines(IProject)}.
 */
public class BuildConsole implements IConsole {
	private static final Map<IProject, List<String>> consoles = new ConcurrentHashMap<>();
	private static final Map<IProject, Long> startTimes = new ConcurrentHashMap<>();

	private List<String> lines = new ArrayList<>();

	/** The lines of the project's console, or an empty list when it has none. */
	public static List<String> getLines(IProject project) {
		List<String> lines = consoles.get(project);
		if (lines == null)
			return Collections.emptyList();
		synchronized (lines) {
			return new ArrayList<>(lines);
		}
	}

	/** When the project's console was last started ({@link System#nanoTime()}), or -1 when never. */
	public static long getStartTime(IProject project) {
		Long time = startTimes.get(project);
		return time == null ? -1 : time;
	}

	@Override
	public void start(IProject project) {
		lines = new ArrayList<>();
		consoles.put(project, lines);
		startTimes.put(project, System.nanoTime());
	}

	private void add(String line) {
		synchronized (lines) {
			lines.add(line);
		}
	}

	@Override
	public ConsoleOutputStream getOutputStream() {
		return new ConsoleOutputStream(this::add);
	}

	@Override
	public ConsoleOutputStream getInfoStream() {
		return new ConsoleOutputStream(this::add);
	}
}
