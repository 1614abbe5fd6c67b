package com.ti.ccstudio.project.core.internal.build.temp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.buildmodel.IBuildDescription;
import org.eclipse.cdt.managedbuilder.buildmodel.IBuildResource;
import org.eclipse.cdt.managedbuilder.buildmodel.IBuildStep;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.IInputType;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.IResourceInfo;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceProxy;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;

/**
 * Creates the build description of a configuration: one build step per source built by a per-file tool,
 * and one for the target tool, each with its input and output resources and whether it needs to run again.
 * Also removes the generated resources that are out of date or whose sources were removed.
 */
public class BuildDescriptionManager
{
	/** Computes the rebuild state: from the resource delta, or from the time stamps without one. */
	public static final int REBUILD = 1;
	/** Records the resources the delta removed; the outputs made from them count as removed. */
	public static final int REMOVED = 1 << 1;
	/** Passes the rebuild state on to the steps that take the outputs of a step to rebuild. */
	public static final int DEPS = 1 << 2;

	private static final String PLUGIN_ID = "com.ti.ccstudio.project.core"; //$NON-NLS-1$

	private BuildDescriptionManager()
	{
	}

	/** A resource of the build: a source or a generated file. */
	private static class BuildResource implements IBuildResource
	{
		private final IPath location;
		private BuildStep producer;
		private final List<BuildStep> consumers = new ArrayList<BuildStep>();
		private boolean rebuild;
		private boolean removed;

		BuildResource(IPath location)
		{
			this.location = location;
		}

		@Override
		public IPath getFullPath()
		{
			IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(location);
			return file != null ? file.getFullPath() : null;
		}

		@Override
		public boolean needsRebuild()
		{
			return rebuild;
		}

		@Override
		public boolean isRemoved()
		{
			return removed;
		}

		@Override
		public IBuildStep getProducerStep()
		{
			return producer;
		}
	}

	/** An invocation of a tool. */
	private static class BuildStep implements IBuildStep
	{
		private final ITool tool;
		private final List<BuildResource> inputs = new ArrayList<BuildResource>();
		private final List<BuildResource> outputs = new ArrayList<BuildResource>();
		private boolean rebuild;

		BuildStep(ITool tool)
		{
			this.tool = tool;
		}

		@Override
		public ITool getTool()
		{
			return tool;
		}

		void setRebuild()
		{
			rebuild = true;
			for (BuildResource output : outputs) {
				output.rebuild = true;
			}
		}
	}

	/** The build description: the resources by location and the steps. */
	private static class BuildDescription implements IBuildDescription
	{
		private final Map<IPath, BuildResource> resources = new LinkedHashMap<IPath, BuildResource>();
		private final List<BuildStep> steps = new ArrayList<BuildStep>();

		@Override
		public IBuildResource[] getResources()
		{
			Collection<BuildResource> values = resources.values();
			return values.toArray(new IBuildResource[values.size()]);
		}

		BuildResource resource(IPath location)
		{
			return resources.computeIfAbsent(location, BuildResource::new);
		}

		BuildStep step(ITool tool, BuildResource input, Collection<IPath> outputLocations)
		{
			BuildStep step = new BuildStep(tool);
			steps.add(step);
			step.inputs.add(input);
			input.consumers.add(step);
			for (IPath outputLocation : outputLocations) {
				BuildResource output = resource(outputLocation);
				output.producer = step;
				step.outputs.add(output);
			}
			return step;
		}
	}

	/**
	 * Creates the build description of a configuration.
	 * @param cfg the configuration
	 * @param delta the changes since the last build, or <code>null</code>
	 * @param flags a combination of {@link #REBUILD}, {@link #REMOVED} and {@link #DEPS}
	 * @return the build description
	 * @throws CoreException if the project cannot be visited
	 */
	public static IBuildDescription createBuildDescription(IConfiguration cfg, IResourceDelta delta, int flags) throws CoreException
	{
		final IProject project = cfg.getOwner().getProject();
		final IPath buildDir = project.getLocation().append(cfg.getName());
		final BuildDescription des = new BuildDescription();
		final List<BuildResource> targetInputs = new ArrayList<BuildResource>();

		// A step for each source a per-file tool builds
		project.accept((IResourceProxy proxy) -> {
			IResource resource = proxy.requestResource();
			if (proxy.getType() == IResource.PROJECT) {
				return true;
			}
			if (isBuildFolder(cfg, resource)) {
				return false;
			}
			IResourceInfo rcInfo = cfg.getResourceInfo(resource.getProjectRelativePath(), false);
			if (rcInfo != null && rcInfo.isExcluded()) {
				return false;
			}
			if (proxy.getType() == IResource.FILE && resource.getLocation() != null) {
				addSourceStep(des, cfg, rcInfo, resource.getProjectRelativePath(), resource.getLocation(), buildDir, targetInputs);
			}
			return true;
		}, IResource.NONE);

		// The sources the delta removed: their outputs are removed too
		final List<IResource> removed = new ArrayList<IResource>();
		final List<IResource> changed = new ArrayList<IResource>();
		if (delta != null) {
			delta.accept(d -> {
				IResource resource = d.getResource();
				if (resource.getType() == IResource.FILE && !isBuildFolder(cfg, resource)) {
					if (d.getKind() == IResourceDelta.REMOVED) {
						removed.add(resource);
					}
					else if (d.getKind() == IResourceDelta.ADDED || (d.getFlags() & IResourceDelta.CONTENT) != 0) {
						changed.add(resource);
					}
				}
				return !isBuildFolder(cfg, resource);
			});
		}
		if ((flags & REMOVED) != 0) {
			for (IResource resource : removed) {
				IPath location = project.getLocation().append(resource.getProjectRelativePath());
				IResourceInfo rcInfo = cfg.getResourceInfo(resource.getProjectRelativePath().removeLastSegments(1), false);
				BuildStep step = addSourceStep(des, cfg, rcInfo, resource.getProjectRelativePath(), location, buildDir, null);
				des.resource(location).removed = true;
				if (step != null) {
					for (BuildResource output : step.outputs) {
						output.removed = true;
					}
				}
			}
		}

		// The step of the target tool takes the outputs it builds
		ITool targetTool = cfg.getTargetTool();
		if (targetTool != null && !targetInputs.isEmpty()) {
			String ext = cfg.getArtifactExtension();
			IPath artifact = buildDir.append(cfg.getArtifactName() + (ext != null && ext.length() > 0 ? "." + ext : "")); //$NON-NLS-1$ //$NON-NLS-2$
			BuildStep targetStep = des.step(targetTool, targetInputs.get(0), List.of(artifact));
			for (BuildResource input : targetInputs.subList(1, targetInputs.size())) {
				targetStep.inputs.add(input);
				input.consumers.add(targetStep);
			}
		}

		// Rebuild state
		if ((flags & REBUILD) != 0) {
			for (BuildStep step : des.steps) {
				for (BuildResource input : step.inputs) {
					if (input.producer != null) {
						continue;
					}
					boolean needsRebuild;
					if (delta != null) {
						IFile file = ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(input.location);
						needsRebuild = file != null && changed.contains(file);
					}
					else {
						needsRebuild = isOutOfDate(input, step);
					}
					if (needsRebuild) {
						input.rebuild = true;
						step.setRebuild();
					}
				}
			}
		}
		if ((flags & DEPS) != 0) {
			boolean propagated = true;
			while (propagated) {
				propagated = false;
				for (BuildStep step : des.steps) {
					if (step.rebuild) {
						continue;
					}
					for (BuildResource input : step.inputs) {
						if (input.rebuild || input.removed) {
							step.setRebuild();
							propagated = true;
							break;
						}
					}
				}
			}
		}
		return des;
	}

	/**
	 * Deletes the generated resources of the build description that need to be rebuilt or were made from
	 * removed sources.
	 * @param des the build description
	 * @throws CoreException listing the resources that could not be deleted
	 */
	public static void cleanGeneratedRebuildResources(IBuildDescription des) throws CoreException
	{
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		MultiStatus failures = new MultiStatus(PLUGIN_ID, IStatus.OK, "Generated resources could not be deleted", null); //$NON-NLS-1$
		for (IBuildResource rc : des.getResources()) {
			if (rc.getProducerStep() == null || !(rc.needsRebuild() || rc.isRemoved()) || rc.getFullPath() == null) {
				continue;
			}
			IResource resource = root.findMember(rc.getFullPath());
			if (resource == null || resource.getType() != IResource.FILE) {
				continue;
			}
			try {
				resource.delete(true, null);
			}
			catch (CoreException x) {
				failures.add(new Status(IStatus.ERROR, PLUGIN_ID, resource.getFullPath().toString(), x));
			}
		}
		if (!failures.isOK()) {
			throw new CoreException(failures);
		}
	}

	/** Adds the step of the per-file tool that builds a source, if any; returns it. */
	private static BuildStep addSourceStep(BuildDescription des, IConfiguration cfg, IResourceInfo rcInfo, IPath projectPath, IPath location,
			IPath buildDir, List<BuildResource> targetInputs)
	{
		String ext = location.getFileExtension();
		ITool tool = perFileTool(cfg, rcInfo, ext);
		if (tool == null) {
			return null;
		}
		String base = location.removeFileExtension().lastSegment();
		IPath outputDir = buildDir.append(projectPath.removeLastSegments(1));
		List<IPath> outputs = new ArrayList<IPath>();
		IOutputType outputType = tool.getPrimaryOutputType();
		String[] outputNames = outputType != null ? outputType.getOutputNames() : null;
		String namePattern = outputType != null ? outputType.getNamePattern() : null;
		if (outputNames != null && outputNames.length > 0) {
			for (String outputName : outputNames) {
				outputs.add(outputDir.append(outputName.replace("%", base))); //$NON-NLS-1$
			}
		}
		else if (namePattern != null && namePattern.length() > 0) {
			outputs.add(outputDir.append(namePattern.replace("%", base))); //$NON-NLS-1$
		}
		else {
			String outputExt = tool.getOutputExtension(ext);
			if (outputExt == null || outputExt.length() == 0) {
				return null;
			}
			outputs.add(outputDir.append(base + "." + outputExt)); //$NON-NLS-1$
		}
		BuildStep step = des.step(tool, des.resource(location), outputs);
		if (targetInputs != null) {
			ITool targetTool = cfg.getTargetTool();
			for (BuildResource output : step.outputs) {
				String outputExt = output.location.getFileExtension();
				if (targetTool != null && outputExt != null && targetTool.buildsFileType(outputExt)) {
					targetInputs.add(output);
				}
			}
		}
		return step;
	}

	/** Returns the tool that builds sources of an extension one by one, or <code>null</code>. */
	private static ITool perFileTool(IConfiguration cfg, IResourceInfo rcInfo, String ext)
	{
		if (ext == null || !cfg.buildsFileType(ext)) {
			return null;
		}
		ITool[] tools = rcInfo instanceof IFileInfo ? ((IFileInfo) rcInfo).getToolsToInvoke()
				: rcInfo instanceof IFolderInfo ? ((IFolderInfo) rcInfo).getFilteredTools() : cfg.getFilteredTools();
		ITool targetTool = cfg.getTargetTool();
		for (ITool tool : tools) {
			if (!tool.buildsFileType(ext) || (targetTool != null && tool.getId().equals(targetTool.getId()))) {
				continue;
			}
			IInputType inputType = tool.getPrimaryInputType();
			return inputType != null && inputType.getMultipleOfType() ? null : tool;
		}
		return null;
	}

	/** Whether an output of the step is missing or older than the input. */
	private static boolean isOutOfDate(BuildResource input, BuildStep step)
	{
		long inputTime = input.location.toFile().lastModified();
		for (BuildResource output : step.outputs) {
			java.io.File file = output.location.toFile();
			if (!file.exists() || file.lastModified() < inputTime) {
				return true;
			}
		}
		return false;
	}

	/** Whether a resource lies in the build folder of one of the project's configurations. */
	private static boolean isBuildFolder(IConfiguration cfg, IResource resource)
	{
		IPath path = resource.getProjectRelativePath();
		IManagedProject managedProject = cfg.getManagedProject();
		if (managedProject != null) {
			for (IConfiguration configuration : managedProject.getConfigurations()) {
				if (new Path(configuration.getName()).isPrefixOf(path)) {
					return true;
				}
			}
		}
		return new Path(cfg.getName()).isPrefixOf(path);
	}
}
