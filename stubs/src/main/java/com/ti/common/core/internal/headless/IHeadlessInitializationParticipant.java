/* Stand-in for the platform's headless initialization participant (not available here): only the members this plug-in uses. */
package com.ti.common.core.internal.headless;

import java.io.FileFilter;
import java.io.PrintStream;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * Takes part in initializing the product when it runs headless (from the command line).
 */
public interface IHeadlessInitializationParticipant {

	/** Result code of a successful run. */
	int EXIT_OK = 0;
	/** Result code of a run in which something failed. */
	int EXIT_ERROR = 1;

	/**
	 * Handles the product discovery path given on the command line.
	 *
	 * @param arg_productDiscoveryPath paths given on the command line, or <code>null</code>
	 * @param replace the given paths replace the current discovery path
	 * @param restore restore the inactive discovery path entries
	 * @param reset reset the discovery path to its default
	 * @param out_productDiscoveryPath receives the discovery path to use
	 * @param out_productDiscoveryFilters receives filters for entries of the discovery path
	 * @return <code>true</code> if the argument was handled
	 */
	boolean processProductDiscoveryPathArgument(Set<IPath> arg_productDiscoveryPath, boolean replace,
			boolean restore, boolean reset, Set<IPath> out_productDiscoveryPath,
			Map<IPath, FileFilter> out_productDiscoveryFilters);

	/**
	 * Runs the participant.
	 *
	 * @return the result code ({@link #EXIT_OK}, {@link #EXIT_ERROR}) or <code>null</code>
	 */
	Integer run(Set<IPath> productDiscoveryPath, Map<IPath, FileFilter> productDiscoveryFilters,
			boolean incrementalMode, String profileTag, String[] args) throws CoreException;

	/**
	 * Base implementation: handles nothing, keeps a result code, and reports progress of tasks
	 * and subtasks on standard output.
	 */
	class Impl implements IHeadlessInitializationParticipant {
		private int resultCode = EXIT_OK;
		private final PrintStream out = System.out;

		public Impl() {
		}

		@Override
		public boolean processProductDiscoveryPathArgument(Set<IPath> arg_productDiscoveryPath, boolean replace,
				boolean restore, boolean reset, Set<IPath> out_productDiscoveryPath,
				Map<IPath, FileFilter> out_productDiscoveryFilters) {
			return false;
		}

		@Override
		public Integer run(Set<IPath> productDiscoveryPath, Map<IPath, FileFilter> productDiscoveryFilters,
				boolean incrementalMode, String profileTag, String[] args) throws CoreException {
			return getResultCode();
		}

		protected int getResultCode() {
			return resultCode;
		}

		protected void setResultCode(int resultCode) {
			this.resultCode = resultCode;
		}

		/** @return <code>true</code> if the argument at index i is followed by a value (not an option). */
		protected boolean isParameterAvailable(String[] args, int i) {
			return i + 1 < args.length && !args[i + 1].startsWith("-"); //$NON-NLS-1$
		}

		/** Prints the heading of a task made of subtasks. */
		protected void announceComplexTask(String format, Object... args) {
			out.println(String.format(format, args));
		}

		/** Prints the start of the subtask list of a task. */
		protected void startComplexTask(String format, Object... args) {
			out.println(String.format(format, args));
		}

		/** Marks the current task as failed. */
		protected void failTask() {
			out.println("FAILED"); //$NON-NLS-1$
		}

		/** Prints the start of a subtask; its result follows on the same line. */
		protected void startSubtask(String format, Object... args) {
			out.print(String.format(format, args));
		}

		/** Prints the result of the current subtask. */
		protected void endSubtask(String result) {
			out.println(" " + result); //$NON-NLS-1$
		}

		/** Marks the current subtask as failed. */
		protected void failSubtask() {
			endSubtask("FAILED"); //$NON-NLS-1$
		}
	}
}
