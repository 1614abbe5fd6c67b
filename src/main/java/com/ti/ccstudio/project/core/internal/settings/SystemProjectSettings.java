package com.ti.ccstudio.project.core.internal.settings;

import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.build.SystemProjectValidator;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handling of the "system.xml" file of a System Project. The file names the projects the System
 * Project is made of, the configuration each is built in, the cores they are mapped to, the
 * variables bound for them, and the System Project's own pre- and post-build steps:
 *
 * <pre>
 * &lt;system&gt;
 *   &lt;project id="app0" name="app0" configuration="Debug"&gt;
 *     &lt;configuration system="Release" name="Release"/&gt;   (configuration per system configuration)
 *     &lt;reference project="lib"/&gt;                        (explicit project reference)
 *     &lt;bind variable="IMPORT_FILE_X" value="..." configuration="Release"/&gt;
 *   &lt;/project&gt;
 *   &lt;core id="CortexM4_0" project="app0"/&gt;
 *   &lt;preBuildStep&gt;command&lt;/preBuildStep&gt;
 *   &lt;postBuildStep&gt;command&lt;/postBuildStep&gt;
 * &lt;/system&gt;
 * </pre>
 *
 * A configuration name of "@active", or none, stands for the project's active configuration.
 * Besides the file contents, this class keeps the temporary build overrides the builder sets on
 * projects while building a System Project, and the validator of each System Project build.
 */
public class SystemProjectSettings
{
	/** Name of the system file in the System Project's root. */
	public static final String SYSTEM_FILE_NAME = "system.xml"; //$NON-NLS-1$

	/** Configuration name standing for the active configuration. */
	private static final String ACTIVE_CONFIGURATION = "@active"; //$NON-NLS-1$

	private static final String ELM__PROJECT = "project"; //$NON-NLS-1$
	private static final String ELM__CONFIGURATION = "configuration"; //$NON-NLS-1$
	private static final String ELM__REFERENCE = "reference"; //$NON-NLS-1$
	private static final String ELM__BIND = "bind"; //$NON-NLS-1$
	private static final String ELM__CORE = "core"; //$NON-NLS-1$
	private static final String ELM__PRE_BUILD_STEP = "preBuildStep"; //$NON-NLS-1$
	private static final String ELM__POST_BUILD_STEP = "postBuildStep"; //$NON-NLS-1$

	/** Build override keys. */
	private static final String OVR__SUPPRESSED_TOOLS = "suppressedTools"; //$NON-NLS-1$
	private static final String OVR__SUPPRESSED_TOOL_FLAGS = "suppressedToolFlags:"; //$NON-NLS-1$
	private static final String OVR__ADDITIONAL_TOOL_FLAGS = "additionalToolFlags:"; //$NON-NLS-1$
	private static final String OVR__SUPPRESS_PRE_BUILD_STEPS = "suppressPreBuildSteps"; //$NON-NLS-1$
	private static final String OVR__SUPPRESS_POST_BUILD_STEPS = "suppressPostBuildSteps"; //$NON-NLS-1$
	private static final String OVR__BUILD_ARTIFACT = "buildArtifactOverride"; //$NON-NLS-1$
	private static final String OVR__ADDITIONAL_DEPENDENCIES = "additionalBuildArtifactDependencies"; //$NON-NLS-1$
	private static final String OVR__SECONDARY_TARGET_TOOL_COMMAND = "secondaryTargetToolCommand"; //$NON-NLS-1$

	/** Temporary build overrides per project. */
	private static final Map<IProject, Map<String, Object>> overrides =
		new HashMap<IProject, Map<String, Object>>();

	/** Variable bindings applied to each project by the System Project build under way. */
	private static final Map<IProject, Map<String, List<String>>> appliedBindings =
		new HashMap<IProject, Map<String, List<String>>>();

	/** Validator of the last build of each System Project. */
	private static final Map<IProject, SystemProjectValidator> validators =
		new HashMap<IProject, SystemProjectValidator>();

	/** Loaded settings per System Project, with the file time stamp they were read at. */
	private static final Map<IProject, SystemProjectSettings> cache =
		new HashMap<IProject, SystemProjectSettings>();

	// =========================================================================
	// Nested types

	/**
	 * Names of the projects a system file lists, read without resolving anything.
	 */
	public static class SystemProjectDescriptor
	{
		/** Project names in the order the file lists them. */
		public final Set<String> projectNames = new LinkedHashSet<String>();
	}

	/**
	 * A project of the System Project, built in a given configuration.
	 */
	public static class ProjectConfiguration
	{
		/** Identifier within the system file; defaults to the project name. */
		public final String id;

		/** The project. */
		public final IProject project;

		/** Configuration name, "@active" or null for the active configuration. */
		public final String configurationName;

		/** Configuration name per system configuration name. */
		private final Map<String, String> systemConfigurations = new HashMap<String, String>();

		/** Explicitly referenced projects. */
		private final Set<IProject> references = new LinkedHashSet<IProject>();

		/** Variable bindings: each entry is {variable, value, system configuration or null}. */
		private final List<String[]> bindings = new ArrayList<String[]>();

		ProjectConfiguration(String id, IProject project, String configurationName)
		{
			this.id = id;
			this.project = project;
			this.configurationName = configurationName;
		}

		/** Resolves the configuration to build without regard to a system configuration. */
		public IConfiguration resolveBuildConfiguration()
		{
			return resolve(configurationName);
		}

		/**
		 * Resolves the configuration to build when the System Project is built in
		 * <code>systemBuildConfiguration</code>; null when the project or the configuration is
		 * missing.
		 */
		public IConfiguration resolveBuildConfiguration(IConfiguration systemBuildConfiguration)
		{
			String name = systemBuildConfiguration != null
				? systemConfigurations.get(systemBuildConfiguration.getName()) : null;
			return resolve(name != null ? name : configurationName);
		}

		private IConfiguration resolve(String name)
		{
			if (!project.isAccessible())
			{
				return null;
			}
			if (name == null || name.equals(ACTIVE_CONFIGURATION))
			{
				return CTIProjectCoreUtils.getActiveBuildConfiguration(project);
			}
			return CTIProjectCoreUtils.findBuildConfigurationByName(name, project);
		}

		/** The projects this configuration references explicitly in the system file. */
		public Set<IProject> findProjectReferences()
		{
			return Collections.unmodifiableSet(references);
		}

		/** The variables bound for this project in the given system configuration. */
		Map<String, List<String>> getBindings(IConfiguration systemBuildConfiguration)
		{
			Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
			for (String[] binding : bindings)
			{
				if (binding[2] != null && (systemBuildConfiguration == null
					|| !binding[2].equals(systemBuildConfiguration.getName())))
				{
					continue;
				}
				String value = systemBuildConfiguration != null
					? CTIProjectCoreUtils.expandMacros(binding[1], systemBuildConfiguration) : binding[1];
				addValue(result, binding[0], value);
			}
			return result;
		}

		/**
		 * Makes the variables bound in the given system configuration the project's bound
		 * variables, as {@link SystemProjectSettings#findBoundVariableValue} answers them.
		 */
		public void applyBindings(IConfiguration systemBuildConfiguration)
		{
			Map<String, List<String>> values = getBindings(systemBuildConfiguration);
			synchronized (appliedBindings)
			{
				appliedBindings.put(project, values);
			}
		}

		/** Removes the applied bindings, so the project's bound variables are read from the system files again. */
		public void removeBindings()
		{
			synchronized (appliedBindings)
			{
				appliedBindings.remove(project);
			}
		}

		/** Sets (null clears) flags appended to the command line of the tool with the given id. */
		public void setAdditionalToolFlags(String toolId, String[] flags)
		{
			setOverride(project, OVR__ADDITIONAL_TOOL_FLAGS + toolId, flags);
		}

		/** Sets (null clears) flags removed from the command line of the tool with the given id. */
		public void setSuppressedToolFlags(String toolId, String[] flags)
		{
			setOverride(project, OVR__SUPPRESSED_TOOL_FLAGS + toolId, flags);
		}

		/** Sets (null clears) the tools not to run. */
		public void setSuppressedTools(ITool[] tools)
		{
			setOverride(project, OVR__SUPPRESSED_TOOLS, tools);
		}

		/** Sets (null clears) whether the project's pre-build steps are skipped. */
		public void suppressPreBuildSteps(Boolean suppress)
		{
			setOverride(project, OVR__SUPPRESS_PRE_BUILD_STEPS, suppress);
		}

		/** Sets (null clears) whether the project's post-build steps are skipped. */
		public void suppressPostBuildSteps(Boolean suppress)
		{
			setOverride(project, OVR__SUPPRESS_POST_BUILD_STEPS, suppress);
		}

		/** Sets (null clears) the build artifact to produce instead of the configured one. */
		public void setBuildArtifactOverride(String buildArtifact)
		{
			setOverride(project, OVR__BUILD_ARTIFACT, buildArtifact);
		}

		/** Sets (null clears) further files the build artifact depends on. */
		public void setAdditionalBuildArtifactDependencies(IPath[] dependencies)
		{
			setOverride(project, OVR__ADDITIONAL_DEPENDENCIES, dependencies);
		}

		@Override
		public String toString()
		{
			return id;
		}
	}

	/**
	 * Maps a core of the target to the project configuration that runs on it.
	 */
	public class MappingConfiguration
	{
		/** Core id. */
		public final String id;

		/** Id of the project configuration. */
		public final String projectConfigurationId;

		MappingConfiguration(String id, String projectConfigurationId)
		{
			this.id = id;
			this.projectConfigurationId = projectConfigurationId;
		}

		/** The mapped project configuration, or null when the system file defines none by that id. */
		public ProjectConfiguration findProjectConfiguration()
		{
			for (ProjectConfiguration pc : projectConfigurations)
			{
				if (pc.id.equals(projectConfigurationId))
				{
					return pc;
				}
			}
			return null;
		}
	}

	// =========================================================================
	// Instance

	private final IProject systemProject;
	private final long timeStamp;
	private final List<ProjectConfiguration> projectConfigurations = new ArrayList<ProjectConfiguration>();
	private final List<MappingConfiguration> mappingConfigurations = new ArrayList<MappingConfiguration>();
	private final List<String> preBuildSteps = new ArrayList<String>();
	private final List<String> postBuildSteps = new ArrayList<String>();

	private SystemProjectSettings(IProject systemProject, long timeStamp)
	{
		this.systemProject = systemProject;
		this.timeStamp = timeStamp;
	}

	/** The System Project. */
	public IProject getSystemProject()
	{
		return systemProject;
	}

	/** The system file of the System Project (which need not exist). */
	public IFile getSystemFile()
	{
		return systemProject.getFile(SYSTEM_FILE_NAME);
	}

	/** The project configurations in file order. */
	public List<ProjectConfiguration> getProjectConfigurations()
	{
		return Collections.unmodifiableList(projectConfigurations);
	}

	/** The core mappings in file order. */
	public List<MappingConfiguration> getMappingConfigurations()
	{
		return Collections.unmodifiableList(mappingConfigurations);
	}

	/** Commands run before the System Project is built. */
	public List<String> getPreBuildSteps()
	{
		return Collections.unmodifiableList(preBuildSteps);
	}

	/** Commands run after the System Project is built. */
	public List<String> getPostBuildSteps()
	{
		return Collections.unmodifiableList(postBuildSteps);
	}

	/** The project configurations of <code>project</code>, or null when the file lists none. */
	public Set<ProjectConfiguration> findProjectConfigurations(IProject project)
	{
		Set<ProjectConfiguration> result = null;
		for (ProjectConfiguration pc : projectConfigurations)
		{
			if (pc.project.equals(project))
			{
				if (result == null)
				{
					result = new LinkedHashSet<ProjectConfiguration>();
				}
				result.add(pc);
			}
		}
		return result;
	}

	/**
	 * Creates a project configuration for a project that the system file does not list but that a
	 * listed project references. It is not added to {@link #getProjectConfigurations()}.
	 */
	public ProjectConfiguration createImplicitProjectConfiguration(IProject project, String configurationName)
	{
		String id = configurationName != null ? project.getName() + ':' + configurationName : project.getName();
		return new ProjectConfiguration(id, project, configurationName);
	}

	// =========================================================================
	// Loading

	/**
	 * Loads the settings of a System Project. A project without a system file gets empty settings.
	 *
	 * @return The settings, or null when the project is not accessible.
	 */
	public static SystemProjectSettings loadSystemProjectSettings(IProject systemProject)
	{
		if (systemProject == null || !systemProject.isAccessible())
		{
			return null;
		}

		File file = findSystemFile(systemProject);
		long timeStamp = file != null ? file.lastModified() : 0;
		synchronized (cache)
		{
			SystemProjectSettings settings = cache.get(systemProject);
			if (settings != null && settings.timeStamp == timeStamp)
			{
				return settings;
			}
			settings = new SystemProjectSettings(systemProject, timeStamp);
			if (file != null)
			{
				Element root = readRoot(file);
				if (root != null)
				{
					settings.read(root);
				}
			}
			cache.put(systemProject, settings);
			return settings;
		}
	}

	private void read(Element root)
	{
		for (Element e : children(root, ELM__PROJECT))
		{
			String name = e.getAttribute("name"); //$NON-NLS-1$
			if (name.isEmpty())
			{
				continue;
			}
			String id = e.getAttribute("id"); //$NON-NLS-1$
			String configuration = e.getAttribute(ELM__CONFIGURATION);
			ProjectConfiguration pc = new ProjectConfiguration(id.isEmpty() ? name : id,
				ResourcesPlugin.getWorkspace().getRoot().getProject(name),
				configuration.isEmpty() ? null : configuration);

			for (Element c : children(e, ELM__CONFIGURATION))
			{
				pc.systemConfigurations.put(c.getAttribute("system"), c.getAttribute("name")); //$NON-NLS-1$ //$NON-NLS-2$
			}
			for (Element r : children(e, ELM__REFERENCE))
			{
				String reference = r.getAttribute(ELM__PROJECT);
				if (!reference.isEmpty())
				{
					pc.references.add(ResourcesPlugin.getWorkspace().getRoot().getProject(reference));
				}
			}
			for (Element b : children(e, ELM__BIND))
			{
				String systemConfiguration = b.getAttribute(ELM__CONFIGURATION);
				pc.bindings.add(new String[] { b.getAttribute("variable"), b.getAttribute("value"), //$NON-NLS-1$ //$NON-NLS-2$
					systemConfiguration.isEmpty() ? null : systemConfiguration });
			}
			projectConfigurations.add(pc);
		}
		for (Element e : children(root, ELM__CORE))
		{
			mappingConfigurations.add(new MappingConfiguration(e.getAttribute("id"), e.getAttribute(ELM__PROJECT))); //$NON-NLS-1$
		}
		for (Element e : children(root, ELM__PRE_BUILD_STEP))
		{
			preBuildSteps.add(e.getTextContent().trim());
		}
		for (Element e : children(root, ELM__POST_BUILD_STEP))
		{
			postBuildSteps.add(e.getTextContent().trim());
		}
	}

	/**
	 * Reads only the project names of a system file.
	 *
	 * @return The descriptor, or null when the file is missing or unreadable.
	 */
	public static SystemProjectDescriptor quickParse(File systemFile)
	{
		if (systemFile == null || !systemFile.isFile())
		{
			return null;
		}
		Element root = readRoot(systemFile);
		if (root == null)
		{
			return null;
		}
		SystemProjectDescriptor spd = new SystemProjectDescriptor();
		for (Element e : children(root, ELM__PROJECT))
		{
			String name = e.getAttribute("name"); //$NON-NLS-1$
			if (!name.isEmpty())
			{
				spd.projectNames.add(name);
			}
		}
		return spd;
	}

	/** The system file of a project in the workspace, or null when it has none. */
	public static File findSystemFile(IProject project)
	{
		IPath location = project != null ? project.getLocation() : null;
		if (location == null)
		{
			return null;
		}
		File file = location.append(SYSTEM_FILE_NAME).toFile();
		return file.isFile() ? file : null;
	}

	/** The system file of the project at a file system location, or null when it has none. */
	public static File findSystemFile(URI projectLocation)
	{
		if (projectLocation == null || !"file".equals(projectLocation.getScheme())) //$NON-NLS-1$
		{
			return null;
		}
		File file = new File(new File(projectLocation), SYSTEM_FILE_NAME);
		return file.isFile() ? file : null;
	}

	private static Element readRoot(File file)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document document = builder.parse(file);
			return document.getDocumentElement();
		}
		catch (Exception x)
		{
			ProjectCorePlugin.log(x);
			return null;
		}
	}

	private static List<Element> children(Element parent, String name)
	{
		List<Element> result = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			if (node instanceof Element && node.getNodeName().equals(name))
			{
				result.add((Element) node);
			}
		}
		return result;
	}

	// =========================================================================
	// Bound variables

	/**
	 * The values bound to <code>variable</code> for <code>project</code>: those applied by the
	 * System Project build under way, or else those of every System Project listing the project,
	 * in its active configuration.
	 *
	 * @return The distinct values, or null when the variable is not bound.
	 */
	public static List<String> findBoundVariableValue(String variable, IProject project)
	{
		return getBoundVariableValues(project).get(variable);
	}

	/** All variables bound for <code>project</code> and their values (see {@link #findBoundVariableValue}). */
	public static Map<String, List<String>> getBoundVariableValues(IProject project)
	{
		synchronized (appliedBindings)
		{
			Map<String, List<String>> applied = appliedBindings.get(project);
			if (applied != null)
			{
				return applied;
			}
		}

		Map<String, List<String>> result = new LinkedHashMap<String, List<String>>();
		for (IProject systemProject : ProjectCoreUtils.findReferencingSystemProjects(project))
		{
			SystemProjectSettings sps = loadSystemProjectSettings(systemProject);
			Set<ProjectConfiguration> pcs = sps != null ? sps.findProjectConfigurations(project) : null;
			if (pcs == null)
			{
				continue;
			}
			IConfiguration systemConfiguration = CTIProjectCoreUtils.getActiveBuildConfiguration(systemProject);
			for (ProjectConfiguration pc : pcs)
			{
				for (Map.Entry<String, List<String>> e : pc.getBindings(systemConfiguration).entrySet())
				{
					for (String value : e.getValue())
					{
						addValue(result, e.getKey(), value);
					}
				}
			}
		}
		return result;
	}

	private static void addValue(Map<String, List<String>> values, String variable, String value)
	{
		List<String> list = values.get(variable);
		if (list == null)
		{
			values.put(variable, list = new ArrayList<String>());
		}
		if (!list.contains(value))
		{
			list.add(value);
		}
	}

	// =========================================================================
	// Build overrides

	private static void setOverride(IProject project, String key, Object value)
	{
		synchronized (overrides)
		{
			Map<String, Object> projectOverrides = overrides.get(project);
			if (value != null)
			{
				if (projectOverrides == null)
				{
					overrides.put(project, projectOverrides = new HashMap<String, Object>());
				}
				projectOverrides.put(key, value);
			}
			else if (projectOverrides != null)
			{
				projectOverrides.remove(key);
				if (projectOverrides.isEmpty())
				{
					overrides.remove(project);
				}
			}
		}
	}

	private static Object getOverride(IProject project, String key)
	{
		synchronized (overrides)
		{
			Map<String, Object> projectOverrides = overrides.get(project);
			return projectOverrides != null ? projectOverrides.get(key) : null;
		}
	}

	/** Sets (null clears) the tools of <code>project</code> not to run. */
	public static void setSuppressedTools(IProject project, ITool[] tools)
	{
		setOverride(project, OVR__SUPPRESSED_TOOLS, tools);
	}

	/** The tools of <code>project</code> not to run, or null. */
	public static ITool[] getSuppressedTools(IProject project)
	{
		return (ITool[]) getOverride(project, OVR__SUPPRESSED_TOOLS);
	}

	/** Whether the pre-build steps of <code>project</code> are skipped. */
	public static boolean arePreBuildStepsSuppressed(IProject project)
	{
		return Boolean.TRUE.equals(getOverride(project, OVR__SUPPRESS_PRE_BUILD_STEPS));
	}

	/** Whether the post-build steps of <code>project</code> are skipped. */
	public static boolean arePostBuildStepsSuppressed(IProject project)
	{
		return Boolean.TRUE.equals(getOverride(project, OVR__SUPPRESS_POST_BUILD_STEPS));
	}

	/** The build artifact of <code>project</code> to produce instead of the configured one, or null. */
	public static String getBuildArtifactOverride(IProject project)
	{
		return (String) getOverride(project, OVR__BUILD_ARTIFACT);
	}

	/** Further files the build artifact of <code>project</code> depends on, or null. */
	public static IPath[] getAdditionalBuildArtifactDependencies(IProject project)
	{
		return (IPath[]) getOverride(project, OVR__ADDITIONAL_DEPENDENCIES);
	}

	/** The command run after the target tool of <code>project</code>, or null. */
	public static String getSecondaryTargetToolCommand(IProject project)
	{
		return (String) getOverride(project, OVR__SECONDARY_TARGET_TOOL_COMMAND);
	}

	/** Flags removed from the command line of the tool with the given id, or null. */
	public static String[] getSuppressedToolFlags(IProject project, String toolId)
	{
		return (String[]) getOverride(project, OVR__SUPPRESSED_TOOL_FLAGS + toolId);
	}

	/** Flags appended to the command line of the tool with the given id, or null. */
	public static String[] getAdditionalToolFlags(IProject project, String toolId)
	{
		return (String[]) getOverride(project, OVR__ADDITIONAL_TOOL_FLAGS + toolId);
	}

	/** Sets (null clears) whether the pre-build steps of <code>project</code> are skipped. */
	public static void suppressPreBuildSteps(IProject project, Boolean suppress)
	{
		setOverride(project, OVR__SUPPRESS_PRE_BUILD_STEPS, suppress);
	}

	/** Sets (null clears) whether the post-build steps of <code>project</code> are skipped. */
	public static void suppressPostBuildSteps(IProject project, Boolean suppress)
	{
		setOverride(project, OVR__SUPPRESS_POST_BUILD_STEPS, suppress);
	}

	/** Sets (null clears) the command of the secondary target tool of <code>project</code>. */
	public static void setSecondaryTargetToolCommand(IProject project, String command)
	{
		setOverride(project, OVR__SECONDARY_TARGET_TOOL_COMMAND, command);
	}

	/** Sets (null clears) further files the build artifact of <code>project</code> depends on. */
	public static void setAdditionalBuildArtifactDependencies(IProject project, IPath[] dependencies)
	{
		setOverride(project, OVR__ADDITIONAL_DEPENDENCIES, dependencies);
	}

	// =========================================================================
	// Validators

	/** Keeps the validator of the System Project build under way. */
	public static void cacheSystemProjectValidator(IProject systemProject, SystemProjectValidator validator)
	{
		synchronized (validators)
		{
			validators.put(systemProject, validator);
		}
	}

	/** The validator of the last build of <code>systemProject</code>, or null. */
	public static SystemProjectValidator retrieveSystemProjectValidator(IProject systemProject)
	{
		synchronized (validators)
		{
			return validators.get(systemProject);
		}
	}
}
