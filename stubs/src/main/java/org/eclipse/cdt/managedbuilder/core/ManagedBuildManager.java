/* Stand-in for Eclipse CDT's ManagedBuildManager (not available here): the registry of build definitions and of projects' build info
 * (kept in the project's .cproject file, read back on first use). */
package org.eclipse.cdt.managedbuilder.core;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescriptionManager;
import org.eclipse.cdt.internal.core.settings.model.CProjectDescriptionManager;
import org.eclipse.cdt.internal.core.settings.model.CProjectFile;
import org.eclipse.cdt.managedbuilder.envvar.IEnvironmentVariableProvider;
import org.eclipse.cdt.managedbuilder.internal.core.BuildDefinitionsReader;
import org.eclipse.cdt.managedbuilder.internal.core.CommonBuilder;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedBuildStore;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedIds;
import org.eclipse.cdt.managedbuilder.internal.core.ManagedProject;
import org.eclipse.cdt.managedbuilder.internal.envvar.EnvironmentVariableProvider;
import org.eclipse.cdt.managedbuilder.internal.macros.BuildMacroProvider;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.cdt.managedbuilder.projectconverter.UpdateManagedProjectManager;
import org.eclipse.cdt.managedbuilder.makegen.IManagedBuilderMakefileGenerator;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class ManagedBuildManager {
	/** Version written into the build info of new projects. */
	public static final String BUILD_INFO_VERSION = "4.0.0"; //$NON-NLS-1$

	/** Builder argument naming the configurations to build, separated by '|'. */
	public static final String BUILD_ARG_CONFIGURATION_IDS = "org.eclipse.cdt.make.core.configurationIds"; //$NON-NLS-1$

	private static final Map<String, IProjectType> extensionProjectTypes = new LinkedHashMap<>();
	private static final Map<String, IConfiguration> extensionConfigurations = new LinkedHashMap<>();
	private static final Map<String, IToolChain> extensionToolChains = new LinkedHashMap<>();
	private static final Map<String, ITool> extensionTools = new LinkedHashMap<>();
	private static final Map<IResource, IManagedBuildInfo> buildInfos = new LinkedHashMap<>();
	private static final Map<ICConfigurationDescription, IConfiguration> descriptionConfigurations = new WeakHashMap<>();

	/** The section of the project's .cproject file that holds its build info. */
	private static final String SECTION = "managedBuild"; //$NON-NLS-1$

	static {
		CProjectFile.register(SECTION, new CProjectFile.Section() {
			@Override
			public boolean write(IProject project, org.w3c.dom.Element section) {
				synchronized (ManagedBuildManager.class) {
					IManagedBuildInfo info = buildInfos.get(project);
					if (info == null || info.getManagedProject() == null)
						return false;
					ManagedBuildStore.serialize(info, section);
					return true;
				}
			}

			@Override
			public void forget(IProject project) {
				synchronized (ManagedBuildManager.class) {
					buildInfos.remove(project);
					descriptionConfigurations.values().removeIf(c -> project.equals(c.getOwner()));
				}
			}
		});
	}

	// ---- build definitions (extension elements) ----

	/** Registers a definition project type, and its configurations. */
	public static synchronized void addExtensionProjectType(IProjectType projectType) {
		extensionProjectTypes.put(projectType.getId(), projectType);
		for (IConfiguration c : projectType.getConfigurations())
			addExtensionConfiguration(c);
	}

	public static synchronized void addExtensionConfiguration(IConfiguration configuration) {
		extensionConfigurations.put(configuration.getId(), configuration);
	}

	public static synchronized void addExtensionToolChain(IToolChain toolChain) {
		extensionToolChains.put(toolChain.getId(), toolChain);
	}

	public static synchronized void addExtensionTool(ITool tool) {
		extensionTools.put(tool.getId(), tool);
	}

	/**
	 * Reads build definitions (projectType, toolChain, tool, ... elements as in CDT's buildDefinitions extension
	 * point) from the file and registers them. False when the file cannot be read or defines nothing.
	 */
	public static boolean loadExtensionDefinitions(File definitionsFile) {
		return BuildDefinitionsReader.load(definitionsFile);
	}

	public static synchronized IProjectType getExtensionProjectType(String id) {
		return extensionProjectTypes.get(id);
	}

	/** The definition project type with the id. */
	public static IProjectType getProjectType(String id) {
		return getExtensionProjectType(id);
	}

	public static synchronized IConfiguration getExtensionConfiguration(String id) {
		return extensionConfigurations.get(id);
	}

	public static synchronized IToolChain getExtensionToolChain(String id) {
		return extensionToolChains.get(id);
	}

	public static synchronized ITool getExtensionTool(String id) {
		return extensionTools.get(id);
	}

	/** The option with the id that a definition tool chain holds, or null. */
	public static synchronized IOption getExtensionOption(String id) {
		for (IToolChain tc : extensionToolChains.values()) {
			IOption option = tc.getOptionById(id);
			if (option != null)
				return option;
		}
		return null;
	}

	// ---- project build info ----

	public static synchronized IManagedBuildInfo createBuildInfo(IResource resource) {
		IManagedBuildInfo info = new ManagedBuildInfo(resource);
		buildInfos.put(resource, info);
		return info;
	}

	/**
	 * The build info of the resource's project: the one in memory, else the one the project's .cproject file holds
	 * (kept in memory from then on; none while its project type is missing from the loaded build definitions).
	 *
	 * @throws IllegalStateException when the file holds build info of an older version that is not converted (see
	 *             {@link UpdateManagedProjectManager#updateProject})
	 */
	public static synchronized IManagedBuildInfo getBuildInfo(IResource resource) {
		if (resource == null)
			return null;
		IResource key = resource.getProject() != null ? resource.getProject() : resource;
		IManagedBuildInfo info = buildInfos.get(key);
		if (info == null && key instanceof IProject) {
			org.w3c.dom.Element section = CProjectFile.readSection((IProject) key, SECTION);
			if (section != null) {
				info = ManagedBuildStore.load((IProject) key, section);
				if (info != null) {
					buildInfos.put(key, info);
					try {
						// build info of an older version is converted first, if the update-project query agrees
						UpdateManagedProjectManager.updateProject((IProject) key, info);
					} catch (CoreException x) {
						buildInfos.remove(key);
						throw new IllegalStateException(x.getStatus().getMessage(), x);
					}
				}
			}
		}
		return info;
	}

	/** Creates the managed project of a resource from a project type and attaches it to the resource's build info. */
	public static synchronized IManagedProject createManagedProject(IResource resource, IProjectType parentType)
			throws BuildException {
		IManagedBuildInfo info = getBuildInfo(resource);
		if (info == null)
			throw new BuildException("No build info for " + resource.getName()); //$NON-NLS-1$
		IManagedProject managedProject = new ManagedProject(resource, parentType);
		info.setManagedProject(managedProject);
		return managedProject;
	}

	public static void setNewProjectVersion(IProject project) {
		IManagedBuildInfo info = getBuildInfo(project);
		if (info != null)
			info.setVersion(BUILD_INFO_VERSION);
	}

	/**
	 * Marks the build info of the project complete and valid, and gives the project's C description a configuration
	 * for each managed configuration (same id and name; the default one active), as CDT's build system does.
	 */
	public static void initBuildInfoContainer(IResource project) throws CoreException {
		IManagedBuildInfo info = getBuildInfo(project);
		if (info != null) {
			info.setValid(true);
			info.setDirty(true);
		}
		if (info == null || info.getManagedProject() == null || !(project instanceof IProject))
			return;
		ICProjectDescriptionManager manager = CProjectDescriptionManager.getInstance();
		ICProjectDescription des = manager.getProjectDescription((IProject) project);
		if (des == null)
			des = manager.createProjectDescription((IProject) project, false);
		for (IConfiguration c : info.getManagedProject().getConfigurations()) {
			ICConfigurationDescription cd = des.getConfigurationById(c.getId());
			if (cd == null)
				cd = des.createConfiguration(c.getId(), c.getName(), null);
			setConfigurationForDescription(cd, c);
		}
		IConfiguration def = info.getDefaultConfiguration();
		if (def != null && des.getConfigurationById(def.getId()) != null)
			des.setActiveConfiguration(des.getConfigurationById(def.getId()));
		manager.setProjectDescription((IProject) project, des);
	}

	/**
	 * As CDT's managed build does for a project that CDT's core converts for the make owner (a standard make project,
	 * built by its make builder through its own makefile): build info of one configuration, "Default", with a
	 * tool-chain of no tools, which the project's C description has as its active configuration.
	 */
	public static void createMakeProjectBuildInfo(IProject project) throws CoreException {
		IManagedBuildInfo info = createBuildInfo(project);
		info.setManagedProject(new ManagedProject(project, null));
		info.setVersion(BUILD_INFO_VERSION);
		IConfiguration configuration = info.getManagedProject().createConfiguration(null, ManagedIds.childId("0")); //$NON-NLS-1$
		configuration.setName("Default"); //$NON-NLS-1$
		configuration.createToolChain(null, ManagedIds.childId("org.eclipse.cdt.build.core.prefbase.toolchain"), //$NON-NLS-1$
				"No ToolChain", false); //$NON-NLS-1$
		info.setDefaultConfiguration(configuration);
		initBuildInfoContainer(project);
	}

	/** Writes the project's build info (and C description) into its .cproject file; false when it has none. */
	public static boolean saveBuildInfo(IProject project, boolean force) {
		IManagedBuildInfo info = getBuildInfo(project);
		if (info == null)
			return false;
		try {
			CProjectFile.save(project);
		} catch (CoreException x) {
			org.eclipse.core.runtime.Platform.getLog(ManagedBuildManager.class).log(x.getStatus());
			return false;
		}
		info.setDirty(false);
		return true;
	}

	/**
	 * Gives a C configuration description copied from <code>base</code> a copy of the base's managed configuration
	 * (as CDT's build system data provider does); nothing when the base has none.
	 */
	public static synchronized void createConfigurationCopy(ICConfigurationDescription base, ICConfigurationDescription copy) {
		IConfiguration b = getConfigurationForDescription(base);
		if (!(b instanceof Configuration) || b.getManagedProject() == null)
			return;
		IConfiguration c = ManagedBuildStore.copy((Configuration) b, copy.getId(), copy.getName());
		if (c != null)
			setConfigurationForDescription(copy, c);
	}

	/** Removes the managed configuration of a C configuration description that its project description dropped. */
	public static synchronized void removeConfigurationOf(ICConfigurationDescription description) {
		IConfiguration c = getConfigurationForDescription(description);
		descriptionConfigurations.remove(description);
		if (c != null && c.getManagedProject() != null)
			c.getManagedProject().removeConfiguration(c.getId());
	}

	// ---- configurations and descriptions ----

	/** Associates a CDT configuration description with its managed build configuration. */
	public static synchronized void setConfigurationForDescription(ICConfigurationDescription description,
			IConfiguration configuration) {
		descriptionConfigurations.put(description, configuration);
	}

	/**
	 * The managed build configuration of a description: the one associated with it, else the configuration with
	 * the description's id in its project's managed project.
	 */
	public static synchronized IConfiguration getConfigurationForDescription(ICConfigurationDescription description) {
		if (description == null)
			return null;
		IConfiguration configuration = descriptionConfigurations.get(description);
		if (configuration != null)
			return configuration;
		IProject project = description.getProjectDescription() != null ? description.getProjectDescription().getProject() : null;
		IManagedBuildInfo info = getBuildInfo(project);
		if (info == null || info.getManagedProject() == null)
			return null;
		return info.getManagedProject().getConfiguration(description.getId());
	}

	// ---- options ----

	public static IOption setOption(IConfiguration configuration, IHoldsOptions holder, IOption option, boolean value) {
		return setOptionValue(configuration, holder, option, value);
	}

	public static IOption setOption(IConfiguration configuration, IHoldsOptions holder, IOption option, String value) {
		return setOptionValue(configuration, holder, option, value);
	}

	public static IOption setOption(IConfiguration configuration, IHoldsOptions holder, IOption option, String[] value) {
		return setOptionValue(configuration, holder, option, value);
	}

	/** Sets the value; returns the option that holds it (a child of an inherited one), or null if it fails. */
	private static IOption setOptionValue(IConfiguration configuration, IHoldsOptions holder, IOption option, Object value) {
		if (!(configuration instanceof Configuration) || option == null)
			return null;
		try {
			return ((Configuration) configuration).setOption(holder, option, value);
		} catch (BuildException e) {
			return null;
		}
	}

	// ---- macros and builds ----

	public static IBuildMacroProvider getBuildMacroProvider() {
		return BuildMacroProvider.getDefault();
	}

	public static IEnvironmentVariableProvider getEnvironmentVariableProvider() {
		return EnvironmentVariableProvider.getDefault();
	}

	/** A new makefile generator of the configuration's builder, or null when the builder names none. */
	public static IManagedBuilderMakefileGenerator getBuildfileGenerator(IConfiguration config) {
		IBuilder builder = config.getBuilder();
		return builder == null ? null : builder.getBuildFileGenerator();
	}

	/** Runs an incremental managed build of the given configurations, per project. */
	public static void buildConfigurations(IConfiguration[] configurations, IProgressMonitor monitor) throws CoreException {
		Map<IProject, List<String>> byProject = new LinkedHashMap<>();
		for (IConfiguration c : configurations) {
			IResource owner = c.getOwner();
			if (owner != null)
				byProject.computeIfAbsent(owner.getProject(), p -> new ArrayList<>()).add(c.getId());
		}
		for (Map.Entry<IProject, List<String>> e : byProject.entrySet()) {
			Map<String, String> args = new LinkedHashMap<>();
			args.put(BUILD_ARG_CONFIGURATION_IDS, String.join("|", e.getValue())); //$NON-NLS-1$
			e.getKey().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, CommonBuilder.BUILDER_ID, args, monitor);
		}
	}
}
