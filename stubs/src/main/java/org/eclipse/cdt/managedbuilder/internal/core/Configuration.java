/* Stand-in for Eclipse CDT's Configuration (not available here): a build configuration with its tool-chain and resource infos. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IBuilder;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.IToolChain;
import org.eclipse.cdt.managedbuilder.core.ManagedBuilderCorePlugin;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

public class Configuration extends BuildObject implements IConfiguration {
	private final IConfiguration parent;
	private final IProjectType projectType;
	private final IManagedProject managedProject;
	/* package: read and written by ManagedBuildStore */ String description;
	/* package: read and written by ManagedBuildStore */ ToolChain toolChain;
	/* package: read and written by ManagedBuildStore */ String artifactName;
	/* package: read and written by ManagedBuildStore */ String artifactExtension;
	private String buildArtifactOverride;
	/* package: read and written by ManagedBuildStore */ String prebuildStep;
	/* package: read and written by ManagedBuildStore */ String postbuildStep;
	/* package: read and written by ManagedBuildStore */ String preannouncebuildStep;
	/* package: read and written by ManagedBuildStore */ String postannouncebuildStep;
	/* package: read and written by ManagedBuildStore */ String cleanCommand;
	/* package: read and written by ManagedBuildStore */ final Map<IPath, ResourceInfo> resourceInfos = new LinkedHashMap<>();
	private boolean rebuildNeeded;
	private boolean dirty;
	/** Non-zero when resources changed since the last build (reset by the plug-in through reflection). */
	private int resourceChangeState;

	/** A definition (extension) configuration of a project type. */
	public Configuration(IProjectType projectType, IConfiguration parent, String id, String name) {
		super(id, name, true);
		this.projectType = projectType;
		this.managedProject = null;
		this.parent = parent;
		resourceInfos.put(Path.ROOT, new FolderInfo(this, Path.ROOT, id + ".root")); //$NON-NLS-1$
	}

	/** A project configuration derived from the given (definition or project) configuration. */
	public Configuration(IManagedProject managedProject, IConfiguration parent, String id) {
		super(id, null, false);
		this.managedProject = managedProject;
		this.projectType = managedProject.getProjectType();
		this.parent = parent;
		resourceInfos.put(Path.ROOT, new FolderInfo(this, Path.ROOT, id + ".root")); //$NON-NLS-1$
		if (parent != null) {
			this.name = parent.getName();
			this.description = parent.getDescription();
			IToolChain baseToolChain = parent.getToolChain();
			if (baseToolChain != null) {
				IToolChain tc = createToolChain(baseToolChain, ManagedIds.childId(baseToolChain.getId()), null, false);
				for (ITool tool : baseToolChain.getTools())
					tc.createTool(tool, ManagedIds.childId(tool.getId()), null, false);
			}
		}
		rebuildNeeded = true;
	}

	/** A project configuration read back from the project's file: its tool-chain and infos are added by the reader. */
	Configuration(IManagedProject managedProject, IConfiguration parent, String id, boolean isLoaded) {
		super(id, null, false);
		this.managedProject = managedProject;
		this.projectType = managedProject.getProjectType();
		this.parent = parent;
		rebuildNeeded = true;
	}

	@Override
	protected IBuildObject getSuperObject() {
		return parent;
	}

	@Override
	public IConfiguration getParent() {
		return parent;
	}

	@Override
	public IManagedProject getManagedProject() {
		return managedProject;
	}

	@Override
	public IProjectType getProjectType() {
		return projectType;
	}

	@Override
	public IResource getOwner() {
		return managedProject != null ? managedProject.getOwner() : null;
	}

	@Override
	public String getDescription() {
		return inherit(description, parent, s -> s.getDescription(), null);
	}

	@Override
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public IToolChain getToolChain() {
		return toolChain;
	}

	/** Sets the tool-chain (used when loading definitions). */
	public void setToolChain(ToolChain toolChain) {
		this.toolChain = toolChain;
		if (toolChain != null)
			toolChain.setParent(this);
	}

	@Override
	public IToolChain createToolChain(IToolChain superClass, String toolChainId, String toolChainName,
			boolean isExtensionElement) {
		setToolChain(new ToolChain(this, superClass, toolChainId, toolChainName, isExtensionElement));
		setRebuildState(true);
		return toolChain;
	}

	@Override
	public ITool[] getTools() {
		return toolChain != null ? toolChain.getTools() : new ITool[0];
	}

	@Override
	public ITool getTool(String toolId) {
		return toolChain != null ? toolChain.getTool(toolId) : null;
	}

	@Override
	public ITool[] getToolsBySuperClassId(String superId) {
		List<ITool> result = new ArrayList<>();
		for (ITool t : getTools())
			if (derivesFrom(t, superId))
				result.add(t);
		return result.toArray(new ITool[0]);
	}

	@Override
	public ITool[] getFilteredTools() {
		IResourceInfo root = getRootFolderInfo();
		return root instanceof IFolderInfo ? ((IFolderInfo) root).getFilteredTools() : getTools();
	}

	@Override
	public String getPreannouncebuildStep() {
		return inherit(preannouncebuildStep, parent, s -> s.getPreannouncebuildStep(), ""); //$NON-NLS-1$
	}

	public void setPreannouncebuildStep(String announcement) {
		preannouncebuildStep = announcement;
	}

	@Override
	public String getPostannouncebuildStep() {
		return inherit(postannouncebuildStep, parent, s -> s.getPostannouncebuildStep(), ""); //$NON-NLS-1$
	}

	public void setPostannouncebuildStep(String announcement) {
		postannouncebuildStep = announcement;
	}

	@Override
	public String getCleanCommand() {
		return inherit(cleanCommand, parent, s -> s.getCleanCommand(), "rm -f"); //$NON-NLS-1$
	}

	public void setCleanCommand(String command) {
		cleanCommand = command;
	}

	@Override
	public ITool getTargetTool() {
		if (toolChain == null)
			return null;
		for (String targetId : toolChain.getTargetToolList())
			for (ITool t : getTools())
				if (derivesFrom(t, targetId))
					return t;
		return null;
	}

	@Override
	public IBuilder getBuilder() {
		return toolChain != null ? toolChain.getBuilder() : null;
	}

	@Override
	public IBuilder getEditableBuilder() {
		return toolChain != null ? toolChain.getEditableBuilder() : null;
	}

	@Override
	public boolean isManagedBuildOn() {
		IBuilder builder = getBuilder();
		return builder == null || builder.isManagedBuildOn();
	}

	@Override
	public String getArtifactName() {
		if (buildArtifactOverride != null)
			return buildArtifactOverride;
		return inherit(artifactName, parent, s -> s.getArtifactName(), ""); //$NON-NLS-1$
	}

	@Override
	public void setArtifactName(String name) {
		if (!Objects.equals(name, artifactName)) {
			artifactName = name;
			setRebuildState(true);
		}
	}

	/** Replaces the artifact name until set back to null. */
	@Override
	public void setBuildArtifactOverride(String name) {
		buildArtifactOverride = name;
	}

	@Override
	public String getArtifactExtension() {
		return inherit(artifactExtension, parent, s -> s.getArtifactExtension(), ""); //$NON-NLS-1$
	}

	@Override
	public void setArtifactExtension(String extension) {
		if (!Objects.equals(extension, artifactExtension)) {
			artifactExtension = extension;
			setRebuildState(true);
		}
	}

	@Override
	public String getPrebuildStep() {
		return inherit(prebuildStep, parent, s -> s.getPrebuildStep(), ""); //$NON-NLS-1$
	}

	@Override
	public void setPrebuildStep(String step) {
		prebuildStep = step;
	}

	@Override
	public String getPostbuildStep() {
		return inherit(postbuildStep, parent, s -> s.getPostbuildStep(), ""); //$NON-NLS-1$
	}

	@Override
	public void setPostbuildStep(String step) {
		postbuildStep = step;
	}

	@Override
	public boolean buildsFileType(String extension) {
		for (ITool t : getTools())
			if (t.buildsFileType(extension))
				return true;
		return false;
	}

	@Override
	public IResourceInfo getRootFolderInfo() {
		return resourceInfos.get(Path.ROOT);
	}

	@Override
	public IResourceInfo getResourceInfo(IPath path, boolean exactPath) {
		IPath p = path.makeRelative();
		ResourceInfo info = resourceInfos.get(p);
		while (info == null && !exactPath && p.segmentCount() > 0) {
			p = p.removeLastSegments(1);
			info = resourceInfos.get(p.segmentCount() == 0 ? Path.ROOT : p);
		}
		return info;
	}

	@Override
	public IResourceConfiguration[] getResourceConfigurations() {
		List<IResourceConfiguration> result = new ArrayList<>();
		for (ResourceInfo info : resourceInfos.values())
			if (info instanceof IResourceConfiguration)
				result.add((IResourceConfiguration) info);
		return result.toArray(new IResourceConfiguration[0]);
	}

	/** The file info for a resource path given either project relative or workspace full ("/project/..."). */
	@Override
	public IResourceConfiguration getResourceConfiguration(String resourcePath) {
		IPath p = new Path(resourcePath);
		IResource owner = getOwner();
		if (p.isAbsolute() && owner != null && p.segmentCount() > 0 && owner.getName().equals(p.segment(0)))
			p = p.removeFirstSegments(1);
		IResourceInfo info = resourceInfos.get(p.makeRelative());
		return info instanceof IResourceConfiguration ? (IResourceConfiguration) info : null;
	}

	@Override
	public IFileInfo createFileInfo(IPath path) {
		IPath p = path.makeRelative();
		IResourceInfo parentInfo = getResourceInfo(p, false);
		FileInfo info = new FileInfo(this, p, ManagedIds.childId(id));
		String extension = p.getFileExtension();
		if (parentInfo != null)
			for (ITool tool : parentInfo.getTools())
				if (tool.buildsFileType(extension))
					info.createTool(tool, ManagedIds.childId(tool.getId()), null, false);
		resourceInfos.put(p, info);
		setRebuildState(true);
		return info;
	}

	@Override
	public IFolderInfo createFolderInfo(IPath path) {
		IPath p = path.makeRelative();
		IResourceInfo parentInfo = getResourceInfo(p, false);
		FolderInfo info = new FolderInfo(this, p, ManagedIds.childId(id));
		if (parentInfo instanceof IFolderInfo)
			info.deriveToolChain(((IFolderInfo) parentInfo).getToolChain());
		resourceInfos.put(p, info);
		setRebuildState(true);
		return info;
	}

	/**
	 * Sets an option value for a holder of this configuration. An option inherited by the holder is not changed:
	 * a child of it local to the holder receives the value and is returned.
	 */
	public IOption setOption(IHoldsOptions holder, IOption option, Object value) throws BuildException {
		if (!(holder instanceof HoldsOptions))
			throw new BuildException("Unknown option holder " + holder); //$NON-NLS-1$
		IOption target = ((HoldsOptions) holder).getEditableOption(option);
		if (!Objects.equals(target.getValue(), value) || target != option) {
			target.setValue(value);
			if (holder instanceof ITool)
				((ITool) holder).setRebuildState(true);
			setRebuildState(true);
			setDirty(true);
		}
		return target;
	}

	@Override
	public boolean needsFullRebuild() {
		if (rebuildNeeded)
			return true;
		for (ITool t : getTools())
			if (t.needsRebuild())
				return true;
		return false;
	}

	@Override
	public boolean needsRebuild() {
		return needsFullRebuild() || resourceChangeState != 0;
	}

	/**
	 * The state lasts in the workspace's preferences (not in the project's folder, whose changes would start builds),
	 * so that the next session's build of the configuration is a full one (clean first) when the settings changed
	 * since the last.
	 */
	@Override
	public void setRebuildState(boolean rebuild) {
		rebuildNeeded = rebuild;
		Preferences states = rebuildStates();
		if (states != null && states.getBoolean(getId(), false) != rebuild) {
			states.putBoolean(getId(), rebuild);
			try {
				states.flush();
			} catch (BackingStoreException x) {
				// kept for this session only
			}
		}
		if (!rebuild) {
			resourceChangeState = 0;
			for (ITool t : getTools())
				t.setRebuildState(false);
		}
	}

	/** @return the rebuild states of the projects' configurations, or null for a configuration of no project */
	private Preferences rebuildStates() {
		return getOwner() == null ? null
				: InstanceScope.INSTANCE.getNode(ManagedBuilderCorePlugin.PLUGIN_ID).node("rebuildState"); //$NON-NLS-1$
	}

	/** Takes the rebuild state of a configuration read back from the project's file from the workspace's preferences. */
	void loadRebuildState() {
		Preferences states = rebuildStates();
		setRebuildState(states != null && states.getBoolean(getId(), false));
	}

	@Override
	public boolean isDirty() {
		return dirty;
	}

	@Override
	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
}
