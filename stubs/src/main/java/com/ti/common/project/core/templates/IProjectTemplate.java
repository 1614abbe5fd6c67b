/* Stand-in for the maker's platform IProjectTemplate (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.templates;

import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.internal.services.AProjectService;
import com.ti.common.project.core.products.ProductReference;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

/**
 * A project template: the files, variables, build options and settings a new project starts with.
 */
public interface IProjectTemplate {

	String getId();

	OutputType getOutputType();

	Set<String> getConfigurationNames();

	Set<ProductReference> getProducts();

	Set<String> getRequiredVariables();

	String getCompilerBuildOptions();

	String getCompilerBuildOptions_c();

	String getCompilerBuildOptions_cpp();

	String getCompilerBuildOptions_asm();

	String getLinkerBuildOptions();

	String getArchiverBuildOptions();

	String getSysConfigBuildOptions();

	String getOptiShareBuildOptions();

	String getOptiShareLinkerBuildOptions();

	String getOptiShareOptimizedOutputPattern();

	String getOptiShareOptimizedLinkInfoPattern();

	String getHexBuildOptions();

	String getObjcopyBuildOptions();

	Boolean getEnableSysConfigTool();

	boolean getEnableOptiShareTool();

	boolean getEnableHexTool();

	boolean getEnableObjcopyTool();

	String getPreBuildStep();

	String getPostBuildStep();

	Set<String> getDeclaredImports();

	Map<String, String> getDefinedExports();

	FileData getLinkerCommandFile();

	FileData getRuntimeSupportLibrary();

	List<FileData> getFiles();

	List<ConfigurationData> getConfigurations();

	Set<PathVariableData> getPathVariables();

	Set<BuildVariableData> getBuildVariables();

	Set<EnvVariableData> getEnvVariables();

	Set<CustomToolData> getCustomPostBuildTools();

	/** @return the template's properties as written, without expansion */
	Map<String, String> getRawProperties();

	/** @return code run on the new project after all settings are made, or <code>null</code> */
	IInitializer getInitializer();

	/** Code a template runs on a project it was applied to. */
	interface IInitializer {
		void run(IProject project) throws CoreException;
	}

	/** A file to copy or link into the project. */
	class FileData {

		/** What is done with the file. */
		public enum Action {
			COPY, LINK;

			/** @return the action named (ignoring case), or <code>null</code> */
			public static Action fromString(String s) {
				if (s == null)
					return null;
				try {
					return valueOf(s.trim().toUpperCase(Locale.ENGLISH));
				} catch (IllegalArgumentException x) {
					return null;
				}
			}
		}

		public final URI location;
		public final IPath targetDirectory;
		public final String targetName;
		public final Action action;
		public final boolean excludeFromBuild;
		public final boolean openOnCreation;
		/** Root against which a relative location is resolved, may be <code>null</code>. */
		public final IPath bundleRoot;
		/** Configurations the file applies to; <code>null</code> for all. */
		public final Set<String> applicableConfigurations;
		public boolean createVirtualFolders;
		public boolean overwriteExisting;
		public String compilerBuildOptions;
		public String sysConfigBuildOptions;
		/** The resource created in the project for this file, once it was added. */
		public IResource targetResource;
		private final Map<String, String> properties = new HashMap<String, String>();

		public FileData(URI location, Action action) {
			this(location, null, null, action, null);
		}

		public FileData(URI location, IPath targetDirectory, String targetName, Action action,
				Set<String> applicableConfigurations) {
			this(location, targetDirectory, targetName, action, false, false, null, applicableConfigurations);
		}

		public FileData(URI location, IPath targetDirectory, String targetName, Action action,
				boolean excludeFromBuild, boolean openOnCreation, IPath bundleRoot) {
			this(location, targetDirectory, targetName, action, excludeFromBuild, openOnCreation, bundleRoot, null);
		}

		public FileData(URI location, IPath targetDirectory, String targetName, Action action,
				boolean excludeFromBuild, boolean openOnCreation, IPath bundleRoot, Set<String> applicableConfigurations) {
			this.location = location;
			this.targetDirectory = targetDirectory;
			this.targetName = targetName;
			this.action = action;
			this.excludeFromBuild = excludeFromBuild;
			this.openOnCreation = openOnCreation;
			this.bundleRoot = bundleRoot;
			this.applicableConfigurations = applicableConfigurations;
		}

		/** @return the location as given */
		public URI getRawLocation() {
			return location;
		}

		/**
		 * @return the location resolved against the bundle root if it is relative and the file exists
		 *         there; otherwise the location as given
		 */
		public URI getResolvedLocation() {
			if (location != null && !location.isAbsolute() && bundleRoot != null && location.getPath() != null) {
				File f = bundleRoot.append(location.getPath()).toFile();
				if (f.exists())
					return f.toURI();
			}
			return location;
		}

		/**
		 * @return the location resolved as by {@link #getResolvedLocation()}; a location that nothing resolves
		 *         comes back as given (relative), for the caller to take against its own folder or search path
		 */
		public URI resolveLocation(IProject project) {
			return getResolvedLocation();
		}

		/**
		 * Resolves with the resolver's priority pass first, then by the bundle root, then with the
		 * resolver's second pass, and last as by {@link #resolveLocation(IProject)}.
		 */
		public URI resolveLocation(IProject project, AProjectService.IResolver resolver) {
			if (resolver != null) {
				URI location = resolver.resolveLocation(this, true);
				if (location != null)
					return location;
			}
			URI resolved = getResolvedLocation();
			if (resolved != null && resolved.isAbsolute())
				return resolved;
			if (resolver != null) {
				URI location = resolver.resolveLocation(this, false);
				if (location != null)
					return location;
			}
			return resolveLocation(project);
		}

		public void setProperty(String name, String value) {
			properties.put(name, value);
		}
	}

	/** Build settings for one configuration of the template. */
	class ConfigurationData {
		public final String name;
		public String compilerBuildOptions;
		public String compilerBuildOptions_c;
		public String compilerBuildOptions_cpp;
		public String compilerBuildOptions_asm;
		public String linkerBuildOptions;
		public String archiverBuildOptions;
		public String sysConfigBuildOptions;
		public String optiShareBuildOptions;
		public String optiShareLinkerBuildOptions;
		public String optiShareOptimizedOutputPattern;
		public String optiShareOptimizedLinkInfoPattern;
		public String hexBuildOptions;
		public String objcopyBuildOptions;
		public Boolean enableSysConfigTool;
		public boolean enableOptiShareTool;
		public boolean enableHexTool;
		public boolean enableObjcopyTool;
		public String preBuildStep;
		public String postBuildStep;

		public ConfigurationData(String name) {
			this.name = name;
		}
	}

	/** A path variable the project defines. */
	class PathVariableData {
		public final String name;
		public final String value;
		/** <code>true</code> for a project variable, <code>false</code> for a workspace variable. */
		public final boolean isProjectScope;
		public final IPath bundleRoot;

		public PathVariableData(String name, String value, boolean isProjectScope) {
			this(name, value, isProjectScope, null);
		}

		/** @param scope "project" (the default) or "workspace" */
		public PathVariableData(String name, String value, String scope, IPath bundleRoot) {
			this(name, value, scope == null || !"workspace".equalsIgnoreCase(scope.trim()), bundleRoot); //$NON-NLS-1$
		}

		private PathVariableData(String name, String value, boolean isProjectScope, IPath bundleRoot) {
			this.name = name;
			this.value = value;
			this.isProjectScope = isProjectScope;
			this.bundleRoot = bundleRoot;
		}
	}

	/** A build variable the project defines. */
	class BuildVariableData {
		public final String name;
		public final String value;
		/** The variable type name as written (e.g. "string", "path"); <code>null</code> if given as a number. */
		public final String typeName;
		public final int type;
		/** The scope as written (e.g. "project", "workspace"); <code>null</code> if given as a number. */
		public final String scope;
		public final int contextType;
		public final IPath bundleRoot;
		/** Configurations the variable applies to; <code>null</code> for all. */
		public final Set<String> applicableConfigurations;

		public BuildVariableData(String name, String value, String type, String scope, IPath bundleRoot) {
			this.name = name;
			this.value = value;
			this.typeName = type;
			this.type = -1;
			this.scope = scope;
			this.contextType = -1;
			this.bundleRoot = bundleRoot;
			this.applicableConfigurations = null;
		}

		public BuildVariableData(String name, String value, int type, int contextType,
				Set<String> applicableConfigurations) {
			this.name = name;
			this.value = value;
			this.typeName = null;
			this.type = type;
			this.scope = null;
			this.contextType = contextType;
			this.bundleRoot = null;
			this.applicableConfigurations = applicableConfigurations;
		}
	}

	/** An environment variable the project defines. */
	class EnvVariableData {
		public final String name;
		public final String value;
		public final String scope;

		public EnvVariableData(String name, String value, String scope) {
			this.name = name;
			this.value = value;
			this.scope = scope;
		}
	}

	/** A custom tool run after the build. */
	class CustomToolData {
		public final String name;
		public final String command;
		public final String flags;
		public final Set<String> inputFiles;
		public final Set<String> outputFiles;
		/** Configurations the tool applies to; <code>null</code> for all. */
		public final Set<String> applicableConfigurations;

		public CustomToolData(String name, String command, String flags, Set<String> inputFiles,
				Set<String> outputFiles) {
			this(name, command, flags, inputFiles, outputFiles, null);
		}

		public CustomToolData(String name, String command, String flags, Set<String> inputFiles,
				Set<String> outputFiles, Set<String> applicableConfigurations) {
			this.name = name;
			this.command = command;
			this.flags = flags;
			this.inputFiles = inputFiles;
			this.outputFiles = outputFiles;
			this.applicableConfigurations = applicableConfigurations;
		}
	}
}
