/* Stand-in for the platform plug-in's AProjectModificationService (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.services;

import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/** Service modifying existing projects. */
public abstract class AProjectModificationService extends AProjectService {

	/** A line of tool options, or a build step, and where it applies. */
	public static class CommandLineData {
		public final String line;
		public final boolean prepend;
		/** Project relative files the line applies to; null for none. */
		public final Set<IPath> files;
		/** Project relative folders the line applies to; null for none. */
		public final Set<IPath> folders;
		/** Names of the configurations the line applies to; null for all. */
		public final Set<String> applicableConfigurations;

		public CommandLineData(String line, boolean prepend, Set<IPath> files, Set<IPath> folders,
				Set<String> applicableConfigurations) {
			this.line = line;
			this.prepend = prepend;
			this.files = files;
			this.folders = folders;
			this.applicableConfigurations = applicableConfigurations;
		}

		public CommandLineData(String line, Set<String> applicableConfigurations) {
			this(line, false, null, null, applicableConfigurations);
		}

		public CommandLineData(String line) {
			this(line, null);
		}

		@Override
		public String toString() {
			return line;
		}
	}

	/** A value for the option with the given id. */
	public static class KeyValueData {
		public final String key;
		public final String value;
		public final boolean prepend;
		/** Names of the configurations the value applies to; null for all. */
		public final Set<String> applicableConfigurations;

		public KeyValueData(String key, String value, boolean prepend, Set<String> applicableConfigurations) {
			this.key = key;
			this.value = value;
			this.prepend = prepend;
			this.applicableConfigurations = applicableConfigurations;
		}

		@Override
		public String toString() {
			return key + '=' + value;
		}
	}

	/** @return a command modifying the project, or null when this service does not handle it */
	public abstract IProjectModificationCommand createCommand(IProject existingProject);
}
