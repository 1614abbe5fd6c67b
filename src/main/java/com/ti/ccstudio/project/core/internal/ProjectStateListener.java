/*
 * Reacts to project lifecycle, resource and build events for managed-build CDT projects and
 * adjusts project state around each build. On import it activates the default configuration and
 * marks configurations that already have a makefile for rebuild. On load it stores the platform
 * project references in a per-project cache, resets internal build flags through reflection and
 * excludes folders holding ".exclude" files from the build. Before a build, the cached references
 * are compared with the current ones so platform and CDT configuration references can be
 * reconciled; configuration relations are set to 2, scanner configuration storage is cleared and
 * each configuration and resource configuration is processed. After a build, reflection clears
 * builders' interesting projects and resets resource change state. The cache is filled on load,
 * read and replaced before builds, and dropped on unload.
 */
package com.ti.ccstudio.project.core.internal;

import com.ti.ccstudio.buildmodel.BuildModelLoader;
import com.ti.ccstudio.project.core.internal.build.CCSMakefileGenerator;
import com.ti.ccstudio.project.core.internal.build.ProjectValidator;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.internal.events.AProjectStateAdapter;
import com.ti.common.project.core.internal.events.IProjectEventInterceptor;
import com.ti.common.project.core.internal.model.AManagedBuildProjectModelVisitor;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.CCorePlugin;
import org.eclipse.cdt.core.ICDescriptor;
import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.core.settings.model.ICStorageElement;
import org.eclipse.cdt.core.settings.model.util.CDataUtil;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedBuildInfo;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.core.Configuration;
import org.eclipse.core.internal.events.BuildCommand;
import org.eclipse.core.internal.events.BuildManager;
import org.eclipse.core.internal.events.InternalBuilder;
import org.eclipse.core.internal.resources.Project;
import org.eclipse.core.internal.resources.ProjectDescription;
import org.eclipse.core.internal.resources.Workspace;
import org.eclipse.core.resources.IBuildConfiguration;
import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;

/**
 * Project state listener that implements project specific parts of TI Code Gen
 * customizations.
 */
public class ProjectStateListener extends AProjectStateAdapter implements
		IProjectEventInterceptor {
	/**
	 * Empty hook: pre-parsed project metadata causes no change here.
	 */
	public void onProjectMetadataPreParsed(IProject project, String projectTypeId, Set<String> toolChainIds)
	    throws CoreException {
	}
	
	public Set<String> onProjectImportIntercepted(IProject project)
	    throws CoreException {
		// Returns whatever id set the build model loader's pre-generation yields for this project;
		// a CoreException from it propagates to the caller.
		return BuildModelLoader.INSTANCE.preGenerateDynamicBuildDefinitions(project);
	}
	
	/**
	 * Empty hook: an intercepted build leaves configurations and affected projects as they are.
	 */
	public void onProjectBuildIntercepted(List<IBuildConfiguration> configurations,
	    Set<IProject> affectedProjects, int buildKind) throws CoreException {
	}
	
	/**
	 * On import, activates the project's default configuration when it differs from the active
	 * one, or otherwise validates the active one. It then persists the description, refreshes the
	 * project and, for each configuration whose build directory already holds a makefile,
	 * regenerates makefiles and flags a rebuild.
	 */
	public void onProjectImported(ICProjectDescription projectDescription) throws CoreException {
		IProject project = projectDescription.getProject();
		IManagedProject mProject = CTIProjectCoreUtils.getManagedProject(project);
		// Projects without a managed build model are left untouched.
		if (mProject == null) {
			return;
		}
		
		boolean changesMade = false;
		// set default configuration
		{
			IConfiguration defaultConfiguration = CCSProjectSettings.getDefaultBuildConfiguration(project);
			// The comparison is by identity. When no default exists or it is already active, the
			// else branch only validates, so changesMade stays false and nothing is saved.
			if ((defaultConfiguration != null) && (defaultConfiguration != CTIProjectCoreUtils.getActiveBuildConfiguration(project))) {
				// change active configuration only if a default configuration is defined and not already active
				projectDescription.setActiveConfiguration(projectDescription.getConfigurationByName(defaultConfiguration.getName()));
				changesMade = true;
			}
			else {
				// Null as the previous configuration is acceptable because
				// onActiveConfigurationChanged reads only the new one.
				onActiveConfigurationChanged(projectDescription, projectDescription.getActiveConfiguration(), null);
			}
		}
		if (changesMade) {
			// persist the project description if any changes have been made
			IFile projectDescriptionFile = project.getFile(".cproject");
			// The description is written through setProjectDescription only when ".cproject" can
			// be made writable.
			if (CTIProjectCoreUtils.ensureFilesWritable(new IFile[] {projectDescriptionFile})) {
				CoreModel.getDefault().setProjectDescription(project, projectDescription);
			}
		}
		
		// refresh the project model
		project.refreshLocal(IProject.DEPTH_INFINITE, null);
		// set the rebuild state for all build configurations for which
		// makefiles exist
		for (IConfiguration configuration : mProject.getConfigurations()) {
			// A fresh generator per configuration, initialized as for a full build, is used to
			// locate that configuration's build directory and, when a makefile is found there, to
			// regenerate makefiles.
			CCSMakefileGenerator generator = new CCSMakefileGenerator();
			generator.initialize(
			    IncrementalProjectBuilder.FULL_BUILD,
			    configuration,
			    configuration.getBuilder(), new NullProgressMonitor());
			// Existence is checked on disk with java.io.File, so only configurations with a
			// makefile already present in their build directory are touched.
			File makefileFile = generator.getBuildDirectory().append("makefile").toFile();
			if (makefileFile.exists()) {
				generator.regenerateMakefiles(false);
				// Flags the configuration so that its next build is treated as a rebuild.
				configuration.setRebuildState(true);
			}
		}
	}
	
	/**
	 * Last-seen platform project references per project, in declaration order. onProjectLoaded
	 * fills an entry, onProjectBuild_Pre compares against it and replaces it, and
	 * onProjectUnloaded removes it.
	 */
	private final Map<IProject, Set<IProject>> platformProjectReferenceCache = new HashMap<IProject, Set<IProject>>();
	
	/**
	 * On load, caches the platform references, resets internal build flags through reflection,
	 * then walks the resource tree to exclude folders containing ".exclude" files in every
	 * configuration.
	 */
	public void onProjectLoaded(ICProjectDescription cProjectDescription)
	    throws CoreException {
		IProject project = cProjectDescription.getProject();
		final IManagedProject mProject = CTIProjectCoreUtils.getManagedProject(project);
		if (mProject == null) {
			return;
		}
		
		// Uses a one-element array so the anonymous visitor below could set the flag; it decides
		// whether build info is saved at the end.
		final boolean[] changesMade = new boolean[1];
		
		// Storing this snapshot at load time means the first pre-build comparison detects
		// references changed since loading.
		platformProjectReferenceCache.put(project, new LinkedHashSet<IProject>(Arrays.asList(project.getReferencedProjects())));
		
		// reset the resource change state of all configurations via reflection
		{
			try {
				// Casts to internal workspace classes. Any reflection or cast failure is caught
				// below and only logged, so the resource walk still runs.
				ProjectDescription description = ((Project) project).internalGetDescription();
				for (IConfiguration mConfiguration : mProject.getConfigurations()) {
					// Sets the private resourceChangeState of every configuration to 0.
					Field f_resourceChangeState = Configuration.class.getDeclaredField("resourceChangeState");
					f_resourceChangeState.setAccessible(true);
					f_resourceChangeState.setInt(mConfiguration, 0);
				}
				// mark all build commands as supporting configurations
				ICommand[] buildSpec = description.getBuildSpec(false);
				// When getBuildSpec returns null, no build command is modified.
				if (buildSpec != null) {
					for (int i = 0; i < buildSpec.length; ++i) {
						ICommand buildCommand = buildSpec[i];
						// Setting both supportsConfigurations and supportsConfigurationsCalculated
						// to true makes each command report support for build configurations, with
						// the value marked as already computed.
						Field f_supportsConfigurations = BuildCommand.class.getDeclaredField("supportsConfigurations");
						f_supportsConfigurations.setAccessible(true);
						f_supportsConfigurations.setBoolean(buildCommand, true);
						Field f_supportsConfigurationsCalculated = BuildCommand.class.getDeclaredField("supportsConfigurationsCalculated");
						f_supportsConfigurationsCalculated.setAccessible(true);
						f_supportsConfigurationsCalculated.setBoolean(buildCommand, true);
					}
				}
			}
			catch (Exception x) {
				// A failure stops the remaining reflection steps but not the exclusion walk below.
				ProjectCorePlugin.log(x);
			}
		}
		
		// exclude the folders containing ".exclude" files from build in all
		// configurations
		project.accept(new IResourceVisitor() {
			// Returning true descends into a container; generated or already-excluded resources
			// end their branch.
			public boolean visit(IResource r) throws CoreException {
				// skip auto-generated resources and those explicitly excluded
				// from build
				if (CTIProjectCoreUtils.isGeneratedResource(r) || CTIProjectCoreUtils.isExcludedFromBuild(r)) {
					// don't descend into further project sub-folders
					return false;
				}
				// The parent folder of an ".exclude" file is excluded in each configuration. The
				// file itself is not a container, so its branch ends afterwards.
				if (".exclude".equals(r.getName())) {
					for (IConfiguration configuration : mProject.getConfigurations()) {
						CTIProjectCoreUtils.excludeFromBuild(r.getParent(), configuration, true, true);
					}
				}
				// only folders may have sub-trees
				return r instanceof IContainer;
			}
		});
		
		if (changesMade[0]) {
			CTIProjectCoreUtils.saveBuildInfo(project);
		}
	}
	
	public void onProjectUnloaded(IProject project) throws CoreException {
		platformProjectReferenceCache.remove(project);
	}
	
	/**
	 * Applies the load-time rule to a newly added ".exclude" file: its parent folder is excluded
	 * from build in each configuration.
	 */
	public void onResourceAdded(IResource resource, IProject project,
	    IResourceChangeEvent event) throws CoreException {
		IManagedProject mProject = CTIProjectCoreUtils.getManagedProject(project);
		if (mProject == null) {
			return;
		}
		
		boolean changesMade = false;
		
		// Matches only files named exactly ".exclude"; a folder with that name is ignored.
		if ((resource.getType() == IResource.FILE) && ".exclude".equals(resource.getName())) {
			for (IConfiguration configuration : mProject.getConfigurations()) {
				CTIProjectCoreUtils.excludeFromBuild(resource.getParent(), configuration, true, true);
			}
		}
		
		if (changesMade) {
			// since we have caused some build information to change, save it
			CTIProjectCoreUtils.saveBuildInfo(project);
		}
	}
	
	/**
	 * Handles a resource leaving its location, either deleted or moved. A removed ".exclude" file
	 * re-includes its parent folder. An excluded resource loses its exclusion entry and, when
	 * moved, gets that entry reapplied at its new path.
	 */
	public void onResourceRemoved(IResource resource, IPath movedToPath,
	    IProject project, IResourceChangeEvent event) throws CoreException {
		IManagedProject mProject = CTIProjectCoreUtils.getManagedProject(project);
		if (mProject == null) {
			return;
		}
		
		boolean changesMade = false;
		
		if ((resource.getType() == IResource.FILE) && ".exclude".equals(resource.getName())) {
			for (IConfiguration configuration : mProject.getConfigurations()) {
				// The boolean returned by excludeFromBuild records whether the configuration
				// actually changed.
				if (CTIProjectCoreUtils.excludeFromBuild(resource.getParent(), configuration, false)) {
					changesMade = true;
				}
			}
		}
		
		// Example: folder /p/a is excluded in Debug and moved to /p/b. The exclusion for /p/a is
		// removed and the exclusion for /p/b is added in Debug.
		for (IConfiguration configuration : mProject.getConfigurations()) {
			if (CTIProjectCoreUtils.isExcludedFromBuild(resource, configuration)) {
				// cleanup settings
				if (CTIProjectCoreUtils.excludeFromBuild(resource, configuration, false)) {
					changesMade = true;
				}
				
				if (movedToPath != null) {
					// migrate the settings to the new resource
					IResource movedToResource = null;
					// Only files and folders are migrated. For other types movedToResource stays
					// null and reapplying is skipped.
					if (resource.getType() == IResource.FILE) {
						movedToResource = ResourcesPlugin.getWorkspace().getRoot().getFile(movedToPath);
					}
					else if (resource.getType() == IResource.FOLDER) {
						movedToResource = ResourcesPlugin.getWorkspace().getRoot().getFolder(movedToPath);
					}
					
					if ((movedToResource != null) && CTIProjectCoreUtils.excludeFromBuild(movedToResource, configuration, true)) {
						changesMade = true;
					}
				}
			}
		}
		
		// Build info is saved once, however many configurations changed.
		if (changesMade) {
			// since we have caused some build information to change, save it
			CTIProjectCoreUtils.saveBuildInfo(project);
		}
	}
	
	/**
	 * Only validates. Descriptions without a managed-build configuration map to null and are
	 * skipped.
	 */
	public void onActiveConfigurationChanged(ICProjectDescription project,
	    ICConfigurationDescription newActiveConfiguration,
	    ICConfigurationDescription previousActiveConfiguration) throws CoreException {
		IConfiguration newConfiguration = ManagedBuildManager.getConfigurationForDescription(newActiveConfiguration);
		// log build configuration validity
		if (newConfiguration != null) {
			ProjectValidator.validate(newConfiguration);
		}
	}
	
	/**
	 * Before a build, reconciles project references in both directions, forces configuration
	 * relations to 2, clears scanner configuration data, saves ".cproject" when needed, and runs
	 * process on every configuration and resource configuration.
	 */
	public void onProjectBuild_Pre(ICProjectDescription cProjectDescription, int buildKind) throws CoreException {
		IProject project = cProjectDescription.getProject();
		final IManagedProject mProject = CTIProjectCoreUtils.getManagedProject(project);
		if (mProject == null) {
			return;
		}
		IManagedBuildInfo mBuildInfo = CTIProjectCoreUtils.getBuildInfo(project);
		if (mBuildInfo == null) {
			return;
		}
		
		final IWorkspaceRoot ws = ResourcesPlugin.getWorkspace().getRoot();
		
		boolean changesMade = false;
		
		// keep CDepended project references in sync with their corresponding
		// Eclipse project references
		{
			// Set equality ignores order, so a reordering of the same references does not count as
			// a change.
			Set<IProject> references = new LinkedHashSet<IProject>(Arrays.asList(project.getReferencedProjects()));
			
			Set<IProject> cachedReferences = platformProjectReferenceCache.get(project);
			// Without a cache entry the current references become the cache, so this build sees no
			// change in the first step.
			if (cachedReferences == null) {
				cachedReferences = references;
				platformProjectReferenceCache.put(project, references);
			}
			// Example: the cache holds {A} and the current references are {A,B}, so B is added to
			// every configuration unless some configuration already names it. With a cache of
			// {A,B} and current references {B}, A is removed from every configuration.
			if (!references.equals(cachedReferences)) {
				// Eclipse project references changed (since last build
				// invocation) --> reconcile them with CDepended references
				
				// 1. Sync added references to the CDepended project
				// description
				for (IProject referencedProject : references) {
					if (!cachedReferences.contains(referencedProject)) {
						// check for a case when the added project references
						// have come from CDepended, not Eclipse project
						// references
						boolean addedByCDT = false;
						for (ICConfigurationDescription configurationDescription : cProjectDescription.getConfigurations()) {
							// If any configuration already names the project, the addition is
							// treated as coming from CDT and no configuration is changed for it.
							if (configurationDescription.getReferenceInfo().containsKey(referencedProject.getName())) {
								addedByCDT = true;
								break;
							}
						}
						if (!addedByCDT) {
							// integrate the added Eclipse project references
							// into all CDepended configuration descriptions
							for (ICConfigurationDescription configurationDescription : cProjectDescription.getConfigurations()) {
								// An empty id is stored when the referenced project has no
								// configuration with the same name.
								String referencedConfigurationId = new String();
								IConfiguration referencedConfiguration = CTIProjectCoreUtils.findBuildConfigurationByName(configurationDescription.getName(),
								    referencedProject);
								if (referencedConfiguration != null) {
									referencedConfigurationId = referencedConfiguration.getId();
								}
								Map<String, String> dependencies = configurationDescription.getReferenceInfo();
								dependencies.put(referencedProject.getName(), referencedConfigurationId);
								// The modified map is passed back through setReferenceInfo.
								configurationDescription.setReferenceInfo(dependencies);
							}
						}
					}
				}
				// 2. Sync removed references to the CDepended project
				// description
				for (IProject referencedProject : cachedReferences) {
					if (!references.contains(referencedProject)) {
						// unwire the removed Eclipse project references from
						// all CDepended configuration descriptions
						for (ICConfigurationDescription configurationDescription : cProjectDescription.getConfigurations()) {
							Map<String, String> dependencies = configurationDescription.getReferenceInfo();
							dependencies.remove(referencedProject.getName());
							configurationDescription.setReferenceInfo(dependencies);
						}
					}
				}
				
				// The cache now matches the current references, and changesMade forces the
				// ".cproject" save below.
				platformProjectReferenceCache.put(project, references);
				changesMade = true;
			}
			
			// Sync the Eclipse project references and the internal project
			// reference cache with the CDT configuration references
			{
				// Runs on every pre-build, independent of the first step: platform references are
				// set to the union of project names referenced by any configuration.
				IProjectDescription pd = project.getDescription();
				
				Set<IProject> references1 = new LinkedHashSet<IProject>(Arrays.asList(pd.getReferencedProjects()));
				Set<IProject> reconciledReferences = new LinkedHashSet<IProject>();
				// extract the declared references from all CDepended
				// configuration descriptions
				for (ICConfigurationDescription configurationDescription : cProjectDescription.getConfigurations()) {
					Map<String, String> dependencies = configurationDescription.getReferenceInfo();
					for (String referencedProjectName : dependencies.keySet()) {
						// getProject returns a handle for any name, so references to projects that
						// do not exist are kept.
						IProject referencedProject = ws.getProject(referencedProjectName);
						reconciledReferences.add(referencedProject);
					}
				}
				// Example: configurations reference {A} while the platform lists {A,B}. The
				// platform description becomes {A} and the cache is set to {A}.
				if (!reconciledReferences.equals(references1)) {
					// update the Eclipse project description and our "cache"
					pd.setReferencedProjects(reconciledReferences.toArray(new IProject[reconciledReferences.size()]));
					project.setDescription(pd, null);
					
					platformProjectReferenceCache.put(project, reconciledReferences);
				}
			}
		}
		
		// force the configuration relations setting to 2, also in the
		// project storage
		if (cProjectDescription.getConfigurationRelations() != 2) {
			// The value is set both on the description and directly as the "configRelations"
			// attribute in the settings storage.
			cProjectDescription.setConfigurationRelations(2);
			changesMade = true;
			ICStorageElement el = cProjectDescription.getStorage("org.eclipse.cdt.core.settings", false);
			CDataUtil.setInteger(el, "configRelations", 2);
		}
		
		// clear the scanner configuration cache, so that it will be
		// re-computed during the next build
		{
			// Clearing the "scannerConfiguration" children and saving forces scanner data to be
			// recomputed during the build; an absent or empty element is skipped without saving.
			ICDescriptor d = CCorePlugin.getDefault().getCProjectDescription(project);
			ICStorageElement e = d.getProjectStorageElement("scannerConfiguration");
			if ((e != null) && e.hasChildren()) {
				e.clear();
				d.saveProjectData();
			}
		}
		
		if (changesMade) {
			// persist the project description if any changes have been made
			IFile projectDescriptionFile = project.getFile(".cproject");
			if (CTIProjectCoreUtils.ensureFilesWritable(new IFile[] {projectDescriptionFile})) {
				CoreModel.getDefault().setProjectDescription(project, cProjectDescription);
			}
		}
		
		// process all configurations and resource configurations
		new AManagedBuildProjectModelVisitor() {
			
			// Routes each configuration and each resource configuration to the matching process
			// overload and returns its result to the visitor.
			@Override
			protected boolean visit(IConfiguration configuration, IManagedProject project) throws CoreException {
				return ProjectStateListener.this.process(configuration);
			}
			
			@Override
			protected boolean visit(IResourceConfiguration resConfiguration, IManagedProject project)
			    throws CoreException {
				return ProjectStateListener.this.process(resConfiguration);
			}
		}.visit(mProject);
	}
	
	/**
	 * After a build, uses reflection to empty every builder's interesting projects, resets each
	 * configuration's resourceChangeState to 0 and stores freshly created builder persistent info.
	 * Failures in each block are logged without aborting the other block.
	 */
	public void onProjectBuild_Post(ICProjectDescription cProjectDescription, int buildKind) throws CoreException {
		IProject project = cProjectDescription.getProject();
		final IManagedProject mProject = CTIProjectCoreUtils.getManagedProject(project);
		if (mProject == null) {
			return;
		}
		
		// clear the interesting projects of all builders via reflection
		{
			try {
				ProjectDescription description = ((Project) project).internalGetDescription();
				ICommand[] buildSpec = description.getBuildSpec(false);
				if (buildSpec != null) {
					for (int i = 0; i < buildSpec.length; ++i) {
						// Treats every build spec entry as the internal BuildCommand type.
						BuildCommand buildCommand = (BuildCommand) buildSpec[i];
						for (IBuildConfiguration bc : project.getBuildConfigs()) {
							IncrementalProjectBuilder builder = buildCommand.getBuilder(bc);
							// A command with no builder instance for a build configuration is
							// skipped.
							if (builder != null) {
								Method m_setInterestingProjects = InternalBuilder.class.getDeclaredMethod("setInterestingProjects", IProject[].class);
								m_setInterestingProjects.setAccessible(true);
								// Passes an empty IProject array through reflection as the single
								// argument.
								m_setInterestingProjects.invoke(builder, new Object[] {new IProject[] {}});
							}
						}
					}
				}
			}
			catch (Exception x) {
				ProjectCorePlugin.log(x);
			}
		}
		
		// reset the rebuild state regardless of settings changes
		{
			try {
				for (final IConfiguration mConfiguration : mProject.getConfigurations()) {
					Field f_resourceChangeState = Configuration.class.getDeclaredField("resourceChangeState");
					f_resourceChangeState.setAccessible(true);
					f_resourceChangeState.setInt(mConfiguration, 0);
				}
				BuildManager bm = ((Workspace) ResourcesPlugin.getWorkspace()).getBuildManager();
				// Builder persistent info is recreated from the current state and stored back for
				// the project.
				bm.setBuildersPersistentInfo(project, bm.createBuildersPersistentInfo(project));
			}
			catch (Exception x) {
				ProjectCorePlugin.log(x);
			}
		}
	}
	
	// ////////////////////////////////////////////////////////////////////
	// Private helpers
	// ////////////////////////////////////////////////////////////////////
	private boolean process(IConfiguration configuration)
	    throws CoreException {
		// Registers the compiler tool's object file extension as a file extension of the compiled
		// object content type. Missing tools, options or blank values register nothing.
		boolean changesMade = false;
		
		// register the object file extension of the compiler tool
		ITool compilerTool = ProjectCoreUtils.getTICompilerTool(configuration.getToolChain());
		if (compilerTool != null) {
			IOption objExtensionOption = ProjectCoreUtils.getObjExtensionOption(compilerTool);
			if (objExtensionOption != null) {
				String outputExtension = (String) objExtensionOption.getValue();
				// Example: an option value of " .obj" is trimmed to ".obj", stripped of leading
				// dots to "obj", then added to the content type.
				if ((outputExtension != null) && ((outputExtension = outputExtension.trim()).length() != 0)) {
					// filter out any leading separator characters
					while (outputExtension.startsWith(".")) {
						outputExtension = outputExtension.substring(1);
					}
					// associate the specified extension with
					// the "Compiled Object File" content type
					IContentType objContentType = Platform.getContentTypeManager().getContentType("org.eclipse.cdt.managedbuilder.core.compiledObjectFile");
					objContentType.addFileSpec(outputExtension, IContentType.FILE_EXTENSION_SPEC);
				}
			}
		}
		
		return changesMade;
	}
	
	private boolean process(IResourceConfiguration resConfiguration)
	    throws CoreException {
		// The parent configuration decides whether program compilation mode applies to this
		// resource.
		IConfiguration configuration = resConfiguration.getParent();
		
		boolean changesMade = false;
		
		// in program compilation mode, turn off the program compilation mode
		// option of the file-level compiler tool
		if (ProjectCoreUtils.isInProgramCompilationMode(configuration)) {
			ITool parentCompilerTool = ProjectCoreUtils.getTICompilerTool(configuration.getToolChain());
			if (parentCompilerTool != null) {
				// Picks the first file-level tool whose superclass id equals the id of the
				// configuration's compiler tool.
				ITool compilerTool = CTIProjectCoreUtils.getFirstToolBySuperClassId(resConfiguration.getTools(), parentCompilerTool.getId());
				if (compilerTool != null) {
					IOption pmOption = ProjectCoreUtils.getProgramCompilationModeOption(compilerTool);
					if (pmOption != null) {
						try {
							// The option is written only when it is currently true, so changesMade
							// reflects a real change. A BuildException leaves changesMade
							// unchanged.
							if (pmOption.getBooleanValue()) {
								CTIProjectCoreUtils.setBuildOption(compilerTool, pmOption, Boolean.valueOf(false));
								changesMade = true;
							}
						}
						catch (BuildException x) {
							// ignore
						}
					}
				}
			}
		}
		
		return changesMade;
	}
}
