/* Stand-in for the platform plug-in's AToolDiscoveryManager (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.tools;

import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.DiscoveryPathPreferences;
import com.ti.common.project.core.tools.AToolDefinition;
import com.ti.common.project.core.tools.AToolDescriptor;
import com.ti.common.project.core.tools.AToolType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.osgi.framework.BundleContext;

/**
 * Finds installed tools. Every directory of the discovery path, and each of its sub-directories, is offered
 * to each tool type; where the type finds its tool and recognises the version that the tool answers, the
 * tool definition is loaded (and
 * regenerated once if missing) and the tool is registered as supported when the definition is one of the
 * type's known definitions, as unsupported otherwise. The discovery path is the default path plus added
 * entries, minus inactive entries, plus the dynamic path. The added and inactive entries are kept in the platform
 * plug-in's instance preferences (the workspace), read when the manager is made and written when they change.
 */
public abstract class AToolDiscoveryManager {

	/** System property listing extra discovery directories, separated by the path separator. */
	public static final String PROP__DISCOVERY_PATH = "com.ti.common.project.core.toolDiscoveryPath"; //$NON-NLS-1$

	private static final String PREF__ADDED_DISCOVERY_PATH = "toolDiscoveryPath.added"; //$NON-NLS-1$
	private static final String PREF__INACTIVE_DISCOVERY_PATH = "toolDiscoveryPath.inactive"; //$NON-NLS-1$

	private boolean initialized;
	private final Set<IPath> addedDiscoveryPath = DiscoveryPathPreferences.read(PREF__ADDED_DISCOVERY_PATH);
	private final Set<IPath> inactiveDiscoveryPath = DiscoveryPathPreferences.read(PREF__INACTIVE_DISCOVERY_PATH);

	/** Writes the added and inactive entries to the preferences. */
	private void writeDiscoveryPathPreferences() {
		DiscoveryPathPreferences.write(PREF__ADDED_DISCOVERY_PATH, addedDiscoveryPath);
		DiscoveryPathPreferences.write(PREF__INACTIVE_DISCOVERY_PATH, inactiveDiscoveryPath);
	}

	/** Initializes the manager and runs a first discovery. */
	protected void initialize(BundleContext bundleContext) {
		doInitialize();
		initialized = true;
		refresh(new NullProgressMonitor());
	}

	/** Hook run once before the first discovery. */
	protected void doInitialize() {
	}

	public void refresh(IProgressMonitor monitor) {
		doRefresh(monitor == null ? new NullProgressMonitor() : monitor);
	}

	/** @return the directories given by the system property {@link #PROP__DISCOVERY_PATH} */
	public Set<IPath> getDefaultDiscoveryPath() {
		Set<IPath> path = new LinkedHashSet<IPath>();
		String prop = System.getProperty(PROP__DISCOVERY_PATH);
		if (prop != null) {
			for (String entry : prop.split(File.pathSeparator)) {
				if (!entry.isBlank()) {
					path.add(new Path(entry.trim()));
				}
			}
		}
		return path;
	}

	/** @return the default and added directories, without the inactive ones */
	public synchronized Set<IPath> getDiscoveryPath() {
		Set<IPath> path = new LinkedHashSet<IPath>(getDefaultDiscoveryPath());
		path.addAll(addedDiscoveryPath);
		path.removeAll(inactiveDiscoveryPath);
		return path;
	}

	/** Excludes the entries from the discovery path; null excludes none. Rediscovers when initialized. */
	public void setInactiveDiscoveryPathEntries(Set<IPath> entries) {
		synchronized (this) {
			inactiveDiscoveryPath.clear();
			if (entries != null) {
				inactiveDiscoveryPath.addAll(entries);
			}
			writeDiscoveryPathPreferences();
		}
		if (initialized) {
			refresh(new NullProgressMonitor());
		}
	}

	/** Drops added and inactive entries; rediscovers when initialized. */
	public void resetDiscoveryPath(IProgressMonitor monitor) {
		synchronized (this) {
			addedDiscoveryPath.clear();
			inactiveDiscoveryPath.clear();
			writeDiscoveryPathPreferences();
		}
		if (initialized) {
			refresh(monitor);
		}
	}

	/** Adds the entries to the discovery path; rediscovers when initialized. */
	public void addToDiscoveryPath(Set<IPath> entries, IProgressMonitor monitor) {
		synchronized (this) {
			addedDiscoveryPath.addAll(entries);
			inactiveDiscoveryPath.removeAll(entries);
			writeDiscoveryPathPreferences();
		}
		if (initialized) {
			refresh(monitor);
		}
	}

	/** @return directories known only at run time, e.g. from installed products */
	protected Set<IPath> getDynamicDiscoveryPath() {
		return Collections.emptySet();
	}

	/** @return the name of the cache file of tool properties, in the state location */
	protected abstract String getToolPropertiesCacheFileName();

	/** @return whether a tool directory is offered to every tool type, rather than only until one accepts it */
	protected boolean shouldProcessToolsForAllToolTypes() {
		return false;
	}

	protected abstract Set<? extends AToolType> getToolTypes();

	protected abstract Set<? extends AToolDefinition> getToolDefinitions(AToolType toolType);

	protected abstract boolean regenerateToolDefinitionFile(Version toolVersion, IPath toolDirectory,
			AToolType toolType);

	protected abstract AToolDefinition loadToolDefinition(Version toolVersion, IPath toolDirectory,
			AToolType toolType);

	protected abstract AToolDescriptor registerTool(Version toolVersion, IPath toolLocation,
			AToolDefinition toolDefinition);

	protected abstract AToolDescriptor registerUnsupportedTool(Version toolVersion, IPath toolLocation,
			AToolDefinition toolDefinition);

	/** Scans the discovery path and registers every tool found. */
	protected void doRefresh(IProgressMonitor monitor) {
		Set<IPath> roots = new LinkedHashSet<IPath>(getDiscoveryPath());
		roots.addAll(getDynamicDiscoveryPath());
		Set<File> candidates = new LinkedHashSet<File>();
		for (IPath root : roots) {
			File dir = root.toFile();
			if (!dir.isDirectory()) {
				continue;
			}
			candidates.add(dir);
			File[] children = dir.listFiles(File::isDirectory);
			if (children != null) {
				for (File child : children) {
					candidates.add(child);
				}
			}
		}
		for (File dir : candidates) {
			if (monitor.isCanceled()) {
				return;
			}
			IPath location = new Path(dir.getAbsolutePath());
			for (AToolType type : getToolTypes()) {
				if (processToolDirectory(location, type, false, monitor) != null && !shouldProcessToolsForAllToolTypes()) {
					break;
				}
			}
		}
	}

	/**
	 * Offers a directory to a tool type. The tool version is the one the type reads from the tool in the folder.
	 *
	 * @param addToDiscoveryPath whether to add the directory to the discovery path
	 * @return the registered tool, or null when the directory holds no tool of the type
	 */
	public AToolDescriptor processToolDirectory(IPath toolDirectory, AToolType toolType, boolean addToDiscoveryPath,
			IProgressMonitor monitor) {
		if (!toolDirectory.toFile().isDirectory()) {
			return null;
		}
		// the version is what the tool in the folder answers
		AToolType.ToolProperties properties = toolType.readToolProperties(toolDirectory.toFile());
		Version version = (properties != null) ? toolType.testForRecognizedToolVersion(properties) : null;
		if (version == null || version.equals(Version.ZERO)) {
			return null;
		}
		AToolDefinition definition = loadToolDefinition(version, toolDirectory, toolType);
		if (definition == null && regenerateToolDefinitionFile(version, toolDirectory, toolType)) {
			definition = loadToolDefinition(version, toolDirectory, toolType);
		}
		if (definition == null) {
			return null;
		}
		if (addToDiscoveryPath) {
			synchronized (this) {
				addedDiscoveryPath.add(toolDirectory);
				writeDiscoveryPathPreferences();
			}
		}
		return getToolDefinitions(toolType).contains(definition) ? registerTool(version, toolDirectory, definition)
				: registerUnsupportedTool(version, toolDirectory, definition);
	}

	/** @return the versions of the tools, highest first */
	protected static List<Version> getToolVersions(Collection<? extends AToolDescriptor> tools) {
		List<Version> versions = new ArrayList<Version>();
		for (AToolDescriptor tool : tools) {
			if (!versions.contains(tool.getVersion())) {
				versions.add(tool.getVersion());
			}
		}
		versions.sort(Collections.reverseOrder());
		return versions;
	}

	/** @return the tool of the version {@link #findSupportedToolVersion} picks, or null */
	protected static AToolDescriptor findSupportedTool(Version toolVersion,
			Collection<? extends AToolDescriptor> tools) {
		Version version = findSupportedToolVersion(toolVersion, tools);
		for (AToolDescriptor tool : tools) {
			if (tool.getVersion().equals(version)) {
				return tool;
			}
		}
		return null;
	}

	/** @return the version of the newest definition that is not newer than the tool version, or null */
	protected static Version getToolDefinitionVersion(Version toolVersion,
			Collection<? extends AToolDefinition> definitions) {
		Version best = null;
		for (AToolDefinition definition : definitions) {
			Version v = definition.getVersion();
			if (!v.isNewerThan(toolVersion) && (best == null || v.isNewerThan(best))) {
				best = v;
			}
		}
		return best;
	}

	/**
	 * @return the given version when a tool has it, else the highest tool version of the same tool chain and
	 *         major version that is not older, else null
	 */
	protected static Version findSupportedToolVersion(Version toolVersion,
			Collection<? extends AToolDescriptor> tools) {
		if (toolVersion == null) {
			return null;
		}
		Version best = null;
		for (AToolDescriptor tool : tools) {
			Version v = tool.getVersion();
			if (v.equals(toolVersion)) {
				return v;
			}
			if (v.toolChain == toolVersion.toolChain && v.major == toolVersion.major && !v.isOlderThan(toolVersion)
					&& (best == null || v.isNewerThan(best))) {
				best = v;
			}
		}
		return best;
	}
}
