package com.ti.ccstudio.project.core.services;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.initializer.CCSInitializerCommand;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.core.ICommonTypes;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.internal.initializer.AConfigurationInitializer;
import com.ti.common.project.core.internal.initializer.CTIInitializerCommand;
import com.ti.common.project.core.internal.options.SourceSpecificOptionApplicability;
import com.ti.common.project.core.internal.options.ToolArgumentParser;
import com.ti.common.project.core.internal.services.AProjectModificationService;
import com.ti.common.project.core.internal.services.AProjectService;
import com.ti.common.project.core.internal.services.IProjectCreationCommand;
import com.ti.common.project.core.internal.services.IProjectModificationCommand;
import com.ti.common.project.core.internal.services.IProjectModificationCommandExtension;
import com.ti.common.project.core.internal.services.IServiceCommand;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;
import com.ti.common.project.core.internal.templates.ProjectTemplateCollection;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.services.CommonServiceCallback;
import com.ti.common.project.core.services.IServiceCallback;
import com.ti.common.project.core.services.IServiceCallback2;
import com.ti.common.project.core.templates.IProjectTemplate;
import com.ti.common.project.core.templates.ProjectTemplateReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.model.CoreModel;
import org.eclipse.cdt.core.settings.model.ICConfigurationDescription;
import org.eclipse.cdt.core.settings.model.ICProjectDescription;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IFileInfo;
import org.eclipse.cdt.managedbuilder.core.IFolderInfo;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * Service that modifies existing CCS projects.
 *
 */
@SuppressWarnings({ "deprecation", "javadoc" })
public final class ProjectModifier extends AProjectModificationService {

	// =========================== singleton ===========================

	public static final ProjectModifier INSTANCE = new ProjectModifier();

	// Private so that INSTANCE is the only instance; all work goes through it or through the
	// static helpers below.
	private ProjectModifier() {
		// singleton
	}

	// =========================== types ===========================

	/**
	 * Command describing the modifications to apply to a CCS project.
	 */
	@SuppressWarnings("unchecked")
	public static class CCSProjectModificationCommand extends AServiceCommand implements IProjectModificationCommand {

		// errors

		public static final int			ERROR__UNKNOWN_DEVICE				= 1;
		/**
		 * Error codes passed to callback.handleError; failures that have no dedicated code here
		 * are reported with code 0.
		 */
		public static final int			ERROR__INVALID_ENDIANNESS			= 2;
		public static final int			ERROR__TOOL_VERSION_UNAVAILABLE		= 3;
		public static final int			ERROR__TEMPLATE_NOT_APPLICABLE		= 4;
		
		// data

		public IProject					project								= null;
		/**
		 * When set, the command touches only this configuration; when null,
		 * getAffectedConfigurations falls back to every configuration of the project.
		 */
		public IConfiguration			configuration						= null;
		/**
		 * Kept apart from device so that validate can tell "no device given" from "id given but no
		 * matching device" when device is null.
		 */
		public String					deviceId							= null;
		public Device					device								= null;
		public SystemSetupReader.Cpu	deviceCore							= null;
		public SystemSetupWriter.SetupItem	connection						= null;
		public OutputTypeReference		outputType							= null;
		public ICommonTypes.Endianness	endianness							= null;
		public ICommonTypes.ToolChain	toolChain							= null;
		/**
		 * If this is null while toolChain is set, validate picks the highest supported preferred
		 * version. If it is set, validate may replace it with the installed version that supports
		 * the device, and then overwrites toolChain from it.
		 */
		public Version					toolVersion							= null;
		public ICommonTypes.OutputFormat	outputFormat					= null;
		/**
		 * The Boolean tool switches are tri-state. Null means no request, TRUE enables and FALSE
		 * disables the tool in setBuildOptions. enableSysConfigTool is the exception: it is passed
		 * in the initializer data, and validate copies it from the template when it is null.
		 */
		public Boolean					enableSysConfigTool					= null;
		public Boolean					enableOptiShareTool					= null;
		public Boolean					enableHexTool						= null;
		public Boolean					enableObjcopyTool					= null;
		/**
		 * Null means "not requested". validate fills customPostBuildTools and requiredVariables
		 * from the template only while they are still null, and setProjectReferences returns early
		 * on a null name set.
		 */
		public Set<IProjectTemplate.CustomToolData>	customPostBuildTools	= null;
		public Set<String>				referencedProjectNames				= null;
		public Set<String>				requiredVariables					= null;
		public Set<IPath>				sourceLookupPath					= null;
		public List<String>				linkOrder							= null;
		public String					templateId							= null;
		public ProjectTemplateReference	template							= null;
		/**
		 * Set to true by the IProject constructor. It is written into the initializer data after
		 * all extension data, so extensions cannot change it.
		 */
		public boolean					appendSettings						= false;
		/**
		 * Passed negated as the second argument of initializeFromExisting in modifyCCSProject. The
		 * three ignore/reinitialize flags are also written last into the initializer data.
		 */
		public boolean					reinitializeSettings 				= false;
		public boolean					ignoreDefaultDeviceSettings 		= false;
		public boolean					ignoreDefaultCCSSettings 			= false;

		/**
		 * Creation command whose products, requiredVariables and option lists take precedence over
		 * or run after this command's own. resolveLocation also searches its sub-commands for
		 * products of referenced projects.
		 */
		public ProjectCreator.CCSProjectCreationCommand	overridingCommand	= null;

		/**
		 * Insertion-ordered and duplicate-free. getProducts returns it only when the overriding
		 * command has no products.
		 */
		protected final Set<ProductReference>			products			= new LinkedHashSet<ProductReference>();
		
		/**
		 * Each option list gains one CommandLineData per setter call and is never cleared, so
		 * repeated calls add lines that setBuildOptions applies in call order.
		 */
		protected final List<CommandLineData>			compilerBuildOptions			= new LinkedList<CommandLineData>();
		protected final List<CommandLineData>			compilerBuildOptions_c			= new LinkedList<CommandLineData>();
		protected final List<CommandLineData>			compilerBuildOptions_cpp		= new LinkedList<CommandLineData>();
		protected final List<CommandLineData>			compilerBuildOptions_asm		= new LinkedList<CommandLineData>();
		protected final List<CommandLineData>			linkerBuildOptions				= new LinkedList<CommandLineData>();
		protected final List<CommandLineData>			hexBuildOptions					= new LinkedList<CommandLineData>();
		protected final List<CommandLineData>			objcopyBuildOptions				= new LinkedList<CommandLineData>();
		protected final List<CommandLineData>			sysConfigBuildOptions			= new LinkedList<CommandLineData>();
		protected final List<CommandLineData>			optiShareBuildOptions			= new LinkedList<CommandLineData>();
		protected final List<CommandLineData>			optiShareLinkerBuildOptions = new LinkedList<CommandLineData>();
		/**
		 * Options addressed by option id rather than by command line. setBuildOptions applies each
		 * one to every tool of an affected configuration that has that option.
		 */
		protected final List<KeyValueData>				buildOptions					= new LinkedList<KeyValueData>();
		protected final List<CommandLineData>			preBuildSteps					= new LinkedList<CommandLineData>();
		protected final List<CommandLineData>			postBuildSteps					= new LinkedList<CommandLineData>();
		
		/**
		 * Linker command file and runtime support library requested by the template or the caller.
		 * getInitializerData resolves them to URIs through the file data resolver.
		 */
		protected IProjectTemplate.FileData				linkerCommandFile				= null;
		protected IProjectTemplate.FileData				runtimeSupportLibrary			= null;
		/**
		 * Once true, the FileData setters used by setTemplate are ignored, so a path given
		 * explicitly by the caller survives a later template selection.
		 */
		protected boolean								isUserSpecified_linkerCommandFile 	  = false;
		protected boolean								isUserSpecified_runtimeSupportLibrary = false;

		protected final Set<IProjectModificationCommandExtension>
				extensions = new LinkedHashSet<IProjectModificationCommandExtension>();

		/**
		 * modifyCCSProject sets the mode and stores the first validate result. Any later validate
		 * call, for example from an extension, returns the stored value until
		 * purgeValidationResult clears it.
		 */
		protected boolean inJITValidationMode = false;
		protected Boolean jitValidationResult = null;

		/**
		 * These flags stop getProjectAttributes from calling validate again. validate itself calls
		 * getProjectAttributes while resolving templateId, so without them the two would recurse.
		 */
		protected boolean isValidated = false;
		protected boolean isValidating = false;

		// construction

		/**
		 * Create a {@link IProjectModificationCommand} for a {@link IConfiguration}.
		 *
		 * @param configuration the configuration to be modified
		 */
		public CCSProjectModificationCommand(IConfiguration configuration) {
			// The delegated constructor looks the device up from the project and turns on
			// appendSettings. Setting configuration afterwards only narrows which configurations
			// are affected.
			this(configuration.getOwner().getProject());
			this.configuration = configuration;
		}

		/**
		 * Create a {@link IProjectModificationCommand} targeting the specified project,
		 * appending to the existing settings.
		 *
		 * @param project the project to be modified
		 */
		public CCSProjectModificationCommand(IProject project) {
			// The device may come back null, which validate later reports as
			// ERROR__UNKNOWN_DEVICE.
			this(project, ProjectCoreUtils.getDevice(project));

			// append to the existing options
			appendSettings = true;
		}

		protected CCSProjectModificationCommand(IProject project, Device device) {
			// This constructor requires a project. The device-only constructor leaves project
			// null, and modifyCCSProject rejects such a command after validation.
			Assert.isNotNull(project);

			this.project	= project;
			this.device 	= device;
			this.deviceId	= (device != null ? device.getId() : null);
		}

		/**
		 * Creates a command with no project and appendSettings left false.
		 * getAffectedConfigurations then returns an empty set unless a configuration is assigned.
		 */
		protected CCSProjectModificationCommand(Device device) {
			this.project	= null;
			this.device 	= device;
			this.deviceId	= (device != null ? device.getId() : null);
		}

		// API

		@Override
		public IProject getProject() {
			return project;
		}

		/**
		 * @return the configuration modified by this command if one was given, otherwise
		 *   all configurations of the project
		 */
		public Set<IConfiguration> getAffectedConfigurations() {
			// Insertion order is kept, so options and steps are applied to configurations in the
			// managed project's order. The set is empty when neither configuration nor project is
			// set.
			Set<IConfiguration> affectedConfigurations = new LinkedHashSet<IConfiguration>();

			if (configuration != null) {
				affectedConfigurations.add(configuration);
			}
			else if (project != null) {
				// With no explicit configuration, every configuration of the project's managed
				// project is affected.
				affectedConfigurations.addAll(Arrays.asList(CTIProjectCoreUtils.getManagedProject(project).getConfigurations()));
			}

			return affectedConfigurations;
		}

		@Override
		public void setOutputType(OutputTypeReference outputType) {
			this.outputType = outputType;
		}

		@Override
		public OutputTypeReference getOutputType() {
			return outputType;
		}

		@Override
		public void setProducts(Set<ProductReference> products) {
			// Replaces rather than merges: the set is cleared first, and a null argument leaves it
			// empty.
			this.products.clear();
			if (products != null) {
				this.products.addAll(products);
			}
		}

		@Override
		public void addProduct(ProductReference product) {
			products.add(product);
		}

		/**
		 * Precedence is overriding command, then this command's own set, then the template. For
		 * example, an overriding command with no products, an empty own set and a template listing
		 * two products returns the template's two. When all three are empty, an immutable empty
		 * set is returned.
		 */
		@Override
		public Set<ProductReference> getProducts() {
			// prefer overriding command
			if ((overridingCommand != null) && !overridingCommand.getProducts().isEmpty()) {
				return overridingCommand.getProducts();
			}

			// a non-empty explicit value takes precedence over the template's products
			else if (!products.isEmpty()) {
				return products;
			}

			// an empty explicit value falls back to the selected template
			else if ((template != null) && !template.getProducts().isEmpty()) {
				return template.getProducts();
			}

			return Collections.emptySet();
		}

		@Override
		public ProjectTemplateReference getTemplate() {
			return template;
		}

		@Override
		public void setTemplate(ProjectTemplateReference template) {
			// Selecting a template can also change outputType and the file settings below. Passing
			// null only clears the template and leaves those values as they are.
			this.template = template;

			if (template != null) {
				if (template.getOutputType() != null) {
					// The new reference is built from the template's output type and is given the
					// current outputType.
					outputType = template.getOutputType().createReference(outputType);
				}

				if (template.getLinkerCommandFile() != null) {
					// Goes through the FileData setter, so it has no effect once the caller has
					// specified a linker command file.
					setLinkerCommandFile(template.getLinkerCommandFile());
				}

				if (template.getRuntimeSupportLibrary() != null) {
					setRuntimeSupportLibrary(template.getRuntimeSupportLibrary());
				}
			}
		}

		@Override
		public void setLinkerCommandFile(IProjectTemplate.FileData linkerCommandFile) {
			// A template value never overwrites a user-specified file. A non-user value still
			// replaces an earlier non-user one.
			if (!isUserSpecified_linkerCommandFile) {
				this.linkerCommandFile = linkerCommandFile;
			}
		}

		@Override
		public void setLinkerCommandFile(IPath linkerCommandFile, boolean isUserSpecified) {
			// The path setter always replaces the current value, even one the caller specified
			// earlier, and marks the file to be copied. A false isUserSpecified does not clear an
			// earlier true.
			this.linkerCommandFile = new IProjectTemplate.FileData(CTIProjectCoreUtils.asURI(linkerCommandFile), IProjectTemplate.FileData.Action.COPY);
			if (isUserSpecified) {
				isUserSpecified_linkerCommandFile = true;
			}
		}

		@Override
		public URI getLinkerCommandFile() {
			if (linkerCommandFile != null) {
				// The stored location is resolved against the target project; the result is null
				// when no file was set.
				return linkerCommandFile.resolveLocation(project);
			}
			return null;
		}

		@Override
		public void setRuntimeSupportLibrary(IProjectTemplate.FileData runtimeSupportLibrary) {
			if (!isUserSpecified_runtimeSupportLibrary) {
				this.runtimeSupportLibrary = runtimeSupportLibrary;
			}
		}

		@Override
		public void setRuntimeSupportLibrary(IPath runtimeSupportLibrary, boolean isUserSpecified) {
			// Unlike the linker command file, which is copied, the runtime support library is
			// recorded with the LINK action.
			this.runtimeSupportLibrary = new IProjectTemplate.FileData(CTIProjectCoreUtils.asURI(runtimeSupportLibrary), IProjectTemplate.FileData.Action.LINK);
			if (isUserSpecified) {
				isUserSpecified_runtimeSupportLibrary = true;
			}
		}

		@Override
		public URI getRuntimeSupportLibrary() {
			if (runtimeSupportLibrary != null) {
				// Resolved against the project just like the linker command file.
				return runtimeSupportLibrary.resolveLocation(project);
			}
			return null;
		}

		@Override
		public void addReferencedProjectName(String projectName) {
			// The set is created on first use so that null can keep meaning "no references
			// requested" for setProjectReferences.
			if (referencedProjectNames == null) {
				referencedProjectNames = new LinkedHashSet<String>();
			}
			referencedProjectNames.add(projectName);
		}
		
		@Override
		public void setCompilerBuildOptions(String options) {
			// Short form: options are appended rather than prepended, have no file or folder
			// scope, and apply to every affected configuration.
			setCompilerBuildOptions(options, false, null, null, null);
		}

		@Override
		public void setCompilerBuildOptions(String options, Set<String> applicableConfigurations) {
			setCompilerBuildOptions(options, false, null, null, applicableConfigurations);
		}

		@Override
		public void setCompilerBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations) {
			if (options != null) {
				// A null line is ignored. Each non-null call adds a separate entry, which
				// doSetBuildOptions parses and applies independently.
				compilerBuildOptions.add(new CommandLineData(options, prepend, files, folders, applicableConfigurations));
			}
		}

		@Override
		public void setCompilerBuildOptions_c(String options) {
			setCompilerBuildOptions_c(options, false, null, null, null);
		}

		@Override
		public void setCompilerBuildOptions_c(String options, Set<String> applicableConfigurations) {
			setCompilerBuildOptions_c(options, false, null, null, applicableConfigurations);
		}

		@Override
		public void setCompilerBuildOptions_c(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations) {
			if (options != null) {
				// Stored apart from the general compiler lines because setBuildOptions applies
				// them as source-specific options with the C_SPECIFIC_FLAGS catch-all.
				compilerBuildOptions_c.add(new CommandLineData(options, prepend, files, folders, applicableConfigurations));
			}
		}

		@Override
		public void setCompilerBuildOptions_cpp(String options) {
			setCompilerBuildOptions_cpp(options, false, null, null, null);
		}

		@Override
		public void setCompilerBuildOptions_cpp(String options, Set<String> applicableConfigurations) {
			setCompilerBuildOptions_cpp(options, false, null, null, applicableConfigurations);
		}

		@Override
		public void setCompilerBuildOptions_cpp(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations) {
			if (options != null) {
				// Stored for the C++-specific pass, which uses the CPP_SPECIFIC_FLAGS catch-all.
				compilerBuildOptions_cpp.add(new CommandLineData(options, prepend, files, folders, applicableConfigurations));
			}
		}

		@Override
		public void setCompilerBuildOptions_asm(String options) {
			setCompilerBuildOptions_asm(options, false, null, null, null);
		}

		@Override
		public void setCompilerBuildOptions_asm(String options, Set<String> applicableConfigurations) {
			setCompilerBuildOptions_asm(options, false, null, null, applicableConfigurations);
		}

		@Override
		public void setCompilerBuildOptions_asm(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations) {
			if (options != null) {
				// Stored for the assembly-specific pass, which uses the ASM_SPECIFIC_FLAGS
				// catch-all.
				compilerBuildOptions_asm.add(new CommandLineData(options, prepend, files, folders, applicableConfigurations));
			}
		}

		@Override
		public void setLinkerBuildOptions(String options) {
			setLinkerBuildOptions(options, false, null, null, null);
		}

		@Override
		public void setLinkerBuildOptions(String options, Set<String> applicableConfigurations) {
			setLinkerBuildOptions(options, false, null, null, applicableConfigurations);
		}

		@Override
		public void setLinkerBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations) {
			if (options != null) {
				// Linker lines are applied to tools whose base id is the base linker tool, with
				// OTHER_FLAGS as the catch-all.
				linkerBuildOptions.add(new CommandLineData(options, prepend, files, folders, applicableConfigurations));
			}
		}

		@Override
		public void setHexBuildOptions(String options) {
			setHexBuildOptions(options, false, null, null, null);
		}

		@Override
		public void setHexBuildOptions(String options, Set<String> applicableConfigurations) {
			setHexBuildOptions(options, false, null, null, applicableConfigurations);
		}

		@Override
		public void setHexBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations) {
			if (options != null) {
				// Hex lines are matched against the hex variant of the base hex tool id.
				hexBuildOptions.add(new CommandLineData(options, prepend, files, folders, applicableConfigurations));
			}
		}

		@Override
		public void setObjcopyBuildOptions(String options) {
			setObjcopyBuildOptions(options, false, null, null, null);
		}

		@Override
		public void setObjcopyBuildOptions(String options, Set<String> applicableConfigurations) {
			setObjcopyBuildOptions(options, false, null, null, applicableConfigurations);
		}

		@Override
		public void setObjcopyBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations) {
			if (options != null) {
				// Objcopy lines are matched against the objcopy variant of the same base hex tool
				// id.
				objcopyBuildOptions.add(new CommandLineData(options, prepend, files, folders, applicableConfigurations));
			}
		}

		@Override
		public void setSysConfigBuildOptions(String options) {
			setSysConfigBuildOptions(options, false, null, null, null);
		}

		@Override
		public void setSysConfigBuildOptions(String options, Set<String> applicableConfigurations) {
			setSysConfigBuildOptions(options, false, null, null, applicableConfigurations);
		}

		@Override
		public void setSysConfigBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders, Set<String> applicableConfigurations) {
			if (options != null) {
				// SysConfig lines always accept unrecognized flags, which go to the catch-all
				// option.
				sysConfigBuildOptions.add(new CommandLineData(options, prepend, files, folders, applicableConfigurations));
			}
		}
		
		@Override
		public void setOptiShareBuildOptions(String options) {
			// OptiShare options have no prepend, file or folder overloads, so they are always
			// appended project-wide for the given configurations.
			setOptiShareBuildOptions(options, null);
		}

		@Override
		public void setOptiShareBuildOptions(String options, Set<String> applicableConfigurations) {
			if (options != null) {
				optiShareBuildOptions.add(new CommandLineData(options, false, null, null, applicableConfigurations));
			}
		}

		@Override
		public void setOptiShareLinkerBuildOptions(String options) {
			setOptiShareLinkerBuildOptions(options, null);
		}

		@Override
		public void setOptiShareLinkerBuildOptions(String options, Set<String> applicableConfigurations) {
			if (options != null) {
				// Kept apart from the other OptiShare lines because setBuildOptions parses them
				// with the "LINKER" disambiguation prefix.
				optiShareLinkerBuildOptions.add(new CommandLineData(options, false, null, null, applicableConfigurations));
			}
		}

		@Override
		@Deprecated
		public void setBuildOption(String id, String value, boolean prepend, Set<String> applicableConfigurations) {
			// An entry is recorded only when both the option id and the value are non-null.
			if ((id != null) && (value != null)) {
				buildOptions.add(new KeyValueData(id, value, prepend, applicableConfigurations));
			}
		}

		@Override
		public void setPreBuildStep(String step, Set<String> applicableConfigurations) {
			if (step != null) {
				// Steps hold a single configuration filter. doSetBuildSteps sets rather than
				// appends, so a later step for the same configuration replaces an earlier one.
				preBuildSteps.add(new CommandLineData(step, applicableConfigurations));
			}
		}

		@Override
		public void setPostBuildStep(String step, Set<String> applicableConfigurations) {
			if (step != null) {
				postBuildSteps.add(new CommandLineData(step, applicableConfigurations));
			}
		}

		@Override
		public void addExtension(IProjectModificationCommandExtension extension) {
			// Set semantics: adding the same extension twice keeps a single entry in its first
			// position.
			extensions.add(extension);
		}

		@Override
		public List<IProjectModificationCommandExtension> getExtensions() {
			// Returns a copy, so changing the returned list does not alter the command's
			// extensions.
			return new LinkedList<IProjectModificationCommandExtension>(extensions);
		}

		public IProjectCreationCommand getOverridingCommand() {
			return overridingCommand;
		}

		// services

		public URI resolveLocation(IProjectTemplate.FileData fd, boolean priorityPass) {

			// Two passes. A non-priority pass tries product root macros and export locations
			// first, then the extensions. A priority pass skips the products, asks the extensions,
			// and then looks for device overrides of template files. The result is null when
			// nothing matches.
			if (!priorityPass) {
				// resolve against product root macros and export locations

				URI location = fd.getResolvedLocation();

				// Splits the location at its first '/'. For example "MACRO/dir/file.cmd" gives
				// firstSegment "MACRO" and remainingPath "dir/file.cmd". A path with no '/'
				// becomes the whole first segment with an empty remainder.
				String locationString = location.getPath();
				String firstSegment = locationString;
				String remainingPath = "";
				int i_separator = locationString.indexOf('/');
				if (i_separator != -1) {
					firstSegment = locationString.substring(0, i_separator);
					remainingPath = locationString.substring(i_separator+1);
				}

				// Products of the first referenced sub-project are added before this command's
				// own. Because the set keeps insertion order, those products are tried first.
				Set<ProductReference> products = new LinkedHashSet<ProductReference>();

				// add products selected by the first referenced project
				if ((referencedProjectNames != null) && (overridingCommand != null)) {
					// Stops at the first sub-command whose name is among the referenced project
					// names; later matching sub-commands contribute nothing.
					for (ProjectCreator.CCSProjectCreationCommand subCmd : overridingCommand.subCommands) {
						if (referencedProjectNames.contains(subCmd.name)) {
							products.addAll(subCmd.getProducts());
							break;
						}
					}
				}

				// add products selected by this project
				products.addAll(getProducts());

				// For each product: match the root macro name or a deprecated one, then export
				// locations, then deprecated export locations. A candidate counts only if the file
				// exists on disk. Otherwise the search moves on to the next product.
				for (ProductReference productRef : products) {

					IProduct product = productRef.getProduct();

					// Products that cannot be resolved to an installed product are skipped rather
					// than treated as a failure.
					if (product == null) {
						continue;
					}

					boolean isRelativeToRootMacro = false;

					if (firstSegment.equals(product.getType().getRootMacroName())) {
						isRelativeToRootMacro = true;
					}

					else { // check deprecated names
						for (String deprecatedRootMacroName : product.getType().getDeprecatedRootMacroNames()) {
							if (firstSegment.equals(deprecatedRootMacroName)) {
								isRelativeToRootMacro = true;
								break;
							}
						}
					}

					if (isRelativeToRootMacro) {
						// resolve relative to the product location
						File testFile = product.getLocation().append(remainingPath).toFile();
						// If the file does not exist under the product root, the same product's
						// export locations are still tried.
						if (testFile.exists()) {
							return testFile.toURI();
						}
					}

					IPath matchedExportLocation = null;

					// if multiple export locations are associated with the same macro,
					// the first match will be selected
					for (Map.Entry<String, IPath> e : product.getExportLocations().entrySet()) {
						if (firstSegment.equals(e.getKey())) {
							matchedExportLocation = e.getValue();
							break;
						}
					}

					if (matchedExportLocation == null) {
						for (Map.Entry<String, IPath> e : product.getDeprecatedExportLocations().entrySet()) {
							if (firstSegment.equals(e.getKey())) {
								matchedExportLocation = e.getValue();
								break;
							}
						}
					}

					if (matchedExportLocation != null) {

						File testFile = matchedExportLocation.append(remainingPath).toFile();

						if (testFile.exists()) {
							return testFile.toURI();
						}
					}

					// else this product cannot be resolved
				}
			}

			// let the extensions resolve the location

			for (IProjectModificationCommandExtension extension : extensions) {

				// An extension without a resolver for this command is skipped. The first non-null
				// location returned by any extension wins.
				IResolver extResolver = extension.getFileDataResolver(this);
				if (extResolver == null) {
					continue;
				}

				URI resolvedLocation = extResolver.resolveLocation(fd, priorityPass);
				if (resolvedLocation != null) {
					return resolvedLocation;
				}
			}

			// This branch reads this.device, so it relies on the command having a device, which
			// validate enforces.
			if (priorityPass && (template != null)) {
				// look for a device-specific override of a file with the same name
				// as the file referenced by the template

				Set<IPath> templateFileOverrides = this.device.getTemplateFileOverrides(template.getId());

				for (IPath p : templateFileOverrides) {
					// Overrides are matched by file name alone. For example a template file
					// "src/app.cmd" matches a device override whose path ends in "app.cmd",
					// whatever its directory.
					if (p.lastSegment().equals(CTIProjectCoreUtils.asPath(fd.getRawLocation()).lastSegment())) {
						return this.device.resolveLocation(p);
					}
				}
			}

			return null;
		}

		// validation

		public void purgeValidationResult()
		{
			// Leaves JIT mode, so the next validate call runs the full checks again.
			inJITValidationMode 	= false;
			jitValidationResult 	= null;
		}

		@Override
		public boolean validate(IServiceCallback callback) {
			// While modifyCCSProject holds a stored result, every further call returns it without
			// touching the callback.
			if (inJITValidationMode && (jitValidationResult != null)) {
				return jitValidationResult;
			}

			if (callback == null) {
				// A default callback lets the checks below report errors without null tests.
				callback = new CommonServiceCallback();
			}

			// Set before any check so that getProjectAttributes, called while resolving
			// templateId, does not start a nested validation.
			isValidating = true;

			try {
				// Each check below reports one error and returns false at once. The finally block
				// still marks the command as validated, even after a failed check.
				if (device == null) {
					if (deviceId == null) {
						callback.handleError(ProjectCoreMessages.projectModifier_msg_nullDevice, ERROR__UNKNOWN_DEVICE);
					} else {
						callback.handleError(NLS.bind(ProjectCoreMessages.projectModifier_msg_unrecognizedDevice, deviceId), ERROR__UNKNOWN_DEVICE);
					}

					// cannot continue
					return false;
				}

				ISAFamily isaFamily = device.getISAFamily();

				// An output type that refers to the DEFAULT output type is rejected.
				if ((outputType != null) && (outputType.getReference() == OutputType.DEFAULT)) {
					callback.handleError(NLS.bind(ProjectCoreMessages.projectCreator_msg_badOutputType, outputType), 0);

					// cannot continue
					return false;
				}

				// A requested endianness must be one the device lists as supported. A null
				// endianness is not checked.
				if (endianness != null) {
					boolean found = false;
					for (ICommonTypes.Endianness e : device.getSupportedEndiannessTypes()) {
						if (e == endianness) {
							found = true;
							break;
						}
					}
					if (!found) {
						callback.handleError(NLS.bind(ProjectCoreMessages.projectCreator_msg_badEndianness, endianness), ERROR__INVALID_ENDIANNESS);

						// cannot continue
						return false;
					}
				}

				// A tool chain without a version falls back to the highest supported preferred
				// version. A null result or Version.ZERO means no usable tool, and the chosen
				// default is reported as info with code -100.
				if ((toolChain != null) && (toolVersion == null)) {
					toolVersion = CodegenToolDiscoveryManager.INSTANCE.getHighestSupportedPreferredToolVersion(device,
							toolChain);

					if ((toolVersion == null) || (toolVersion == Version.ZERO)) {
						callback.handleError(NLS.bind(ProjectCoreMessages.projectCreator_msg_noCGT,
								new Object[] { toolChain, device.getISAFamily().getBuildToolFamilyName(),
										device.getName() }), 0);

						// cannot continue
						return false;
					}

					callback.handleInfo(NLS.bind(ProjectCoreMessages.projectCreator_msg_defaultingTo,
							ProjectCoreMessages.projectCreator_msg_noToolVersion, toolVersion),
							-100);
				}

				// The version must support the device and must match an installed tool. If the
				// installed match differs, for example a request for an uninstalled version that
				// has a supported installed neighbour, toolVersion is replaced and the
				// substitution is reported as info.
				if (toolVersion != null) {
					if (!device.isSupportedBy(toolVersion)) {
						callback.handleError(
								NLS.bind(ProjectCoreMessages.projectCreator_msg_badCGT_notSupported, toolVersion, device.getName()),
								ERROR__TOOL_VERSION_UNAVAILABLE);

						// cannot continue
						return false;
					}

					Version supportedToolVersion = CodegenToolDiscoveryManager.INSTANCE.findSupportedCodegenToolVersion(device, toolVersion);

					if (supportedToolVersion == null) {
						callback.handleError(NLS.bind(ProjectCoreMessages.projectCreator_msg_badCGT_notInstalled, toolVersion), ERROR__TOOL_VERSION_UNAVAILABLE);

						// cannot continue
						return false;
					}

					if (!supportedToolVersion.equals(toolVersion)) {
						callback.handleInfo(
								NLS.bind(
										ProjectCoreMessages.projectCreator_msg_defaultingTo,
										NLS.bind(ProjectCoreMessages.projectCreator_msg_badCGT_notInstalled,
												toolVersion), supportedToolVersion), -100);

						toolVersion = supportedToolVersion;
					}

					// The tool chain always follows the final tool version, overriding any
					// toolChain the caller set.
					toolChain = toolVersion.toolChain;
				}

				if (outputFormat != null) {

					// Without a requested tool version, the output format is checked against the
					// project's current codegen version.
					Version toVersion = toolVersion;
					if (toVersion == null) {
						// fall back to the project's codegen version
						toVersion = ProjectCoreUtils.getCodegenVersion(project);
					}

					if (!ProjectCoreUtils.supportsOutputFormat(isaFamily, toVersion, outputFormat)) {
						callback.handleError(NLS.bind(ProjectCoreMessages.projectCreator_msg_badOutputFormat, outputFormat.name()), 0);

						// cannot continue
						return false;
					}
				}

				// The template collection is filtered by project attributes built from the current
				// state. Because isValidating is true, this does not re-enter validate.
				// setTemplate may also change outputType and the file settings.
				if ((templateId != null) && (template == null)) {
					ProjectTemplateCollection templateCollection = CommonProjectCorePlugin.getDefault()
							.getProjectTemplates(getProjectAttributes(callback), false, false);
					setTemplate(templateCollection.findTemplate(templateId));

					if (template == null) {
						callback.handleError(NLS.bind(ProjectCoreMessages.projectModifier_msg_badTemplateId, templateId), ERROR__TEMPLATE_NOT_APPLICABLE, templateCollection);
						// cannot continue
						return false;
					}
				}

				// Missing products are collected by an IServiceCallback2, and validation goes on
				// so that all of them are reported; the final check below then fails. Other
				// callbacks stop at the first missing product.
				for (ProductReference productRef : getProducts()) {
					IProduct product = productRef.getProduct();

					if (product == null) {
						if (callback instanceof IServiceCallback2) {
							((IServiceCallback2) callback).addMissingRequiredProduct(productRef);
						}
						else {
							callback.handleError(productRef.getError(), 0);
							// cannot continue
							return false;
						}
					}
				}

				// copy overriding sub-command values if needed

				if (overridingCommand != null) {
					if (overridingCommand.requiredVariables != null) {
						// Required variables of the overriding command replace this command's own,
						// and because they are set here the template fallback below no longer
						// applies.
						requiredVariables = overridingCommand.requiredVariables;
					}
				}

				// fall back to template values for unset fields:
				//   enableSysConfigTool, customPostBuildTools, requiredVariables

				if (template != null) {
					// Template values fill only fields that are still null, so an explicit FALSE
					// or an empty set from the caller is kept.
					if (enableSysConfigTool == null) {
						enableSysConfigTool = template.getEnableSysConfigTool();
					}

					if (customPostBuildTools == null) {
						customPostBuildTools = template.getCustomPostBuildTools();
					}

					if (requiredVariables == null) {
						requiredVariables = template.getRequiredVariables();
					}
				}

				// Extensions validate in insertion order; the first one returning false ends
				// validation with false.
				for (IProjectModificationCommandExtension ext : extensions) {
					if (!ext.validate(this, callback)) {
						return false;
					}
				}

				// Fails here so that every missing product has been reported before the command is
				// refused.
				if (callback instanceof IServiceCallback2) {
					if (((IServiceCallback2) callback).hasMissingRequiredProducts()) {
						return false;
					}
				}

				return true;
			}
			finally
			{
				// Runs on every exit path, including early returns and exceptions, so isValidated
				// becomes true even when validation fails.
				isValidating = false;
				isValidated = true;
			}
		}

		/**
		 * Validates only if neither finished nor in progress, and ignores the result. The
		 * attributes always reflect whatever the fields hold at that moment.
		 */
		public ProjectAttributes getProjectAttributes(IServiceCallback callback) {
			// validate first if needed

			if (!(isValidated || isValidating)) {
				validate(callback);
			}

			return ProjectAttributes.createFrom(getInitializerData());
		}

		@Override
		protected Map<String, Object> getInitializerData() {

			// The resolver ties file resolution to this command, so product macros and extension
			// resolvers apply when locating the files.
			IResolver resolver = ProjectModifier.getFileDataResolver(this);

			// Each file stays null when it was never set; otherwise it is resolved against the
			// project through the resolver.
			URI linkerCommandFile = null;
			if (this.linkerCommandFile != null) {
				linkerCommandFile = this.linkerCommandFile.resolveLocation(project, resolver);
			}

			URI runtimeSupportLibrary = null;
			if (this.runtimeSupportLibrary != null) {
				runtimeSupportLibrary = this.runtimeSupportLibrary.resolveLocation(project, resolver);
			}

			// Base arguments come from the validated fields. Optional entries are added only for
			// non-null values, so absent keys leave initializer defaults in place.
			Map<String, Object> data =
					CCSInitializerCommand.createArguments(
							outputType,
							device,
							endianness,
							toolVersion,
							outputFormat,
							getProducts(),
							linkerCommandFile,
							runtimeSupportLibrary);

			if (deviceCore != null) {
				CCSInitializerCommand.setDeviceCore(deviceCore, data);
			}

			if (connection != null) {
				CCSInitializerCommand.setConnection(connection, data);
			}

			if (requiredVariables != null) {
				CCSInitializerCommand.setRequiredVariables(requiredVariables, data);
			}

			if (enableSysConfigTool != null) {
				CCSInitializerCommand.setEnableSysConfigTool(enableSysConfigTool, data);
			}

			if (customPostBuildTools != null) {
				CCSInitializerCommand.setCustomPostBuildTools(customPostBuildTools, data);
			}

			if (linkOrder != null) {
				CCSInitializerCommand.setLinkOrder(linkOrder, data);
			}

			// Generic command data is merged after the typed entries, so equal keys replace them.
			// Extension data is merged next and can replace both.
			data.putAll(this.data);

			for (IProjectModificationCommandExtension ext : extensions) {
				Map<String, Object> additionalData = ext.getInitializerData(this);
				if (additionalData != null) {
					data.putAll(additionalData);
				}
			}

			// set last so these take precedence over any extension data
			//
			CTIInitializerCommand.setAppendSettings(appendSettings, data);
			
			// Like appendSettings, these flags are written after all merges so that no extension
			// or generic data can change them.
			CCSInitializerCommand.setReinitializeSettings(reinitializeSettings, data);
			CCSInitializerCommand.setIgnoreDefaultDeviceSettings(ignoreDefaultDeviceSettings, data);
			CCSInitializerCommand.setIgnoreDefaultCCSSettings(ignoreDefaultCCSSettings, data);

			return data;
		}

	}

	// =========================== AProjectService ===========================

	@Override
	public IProjectModificationCommand createCommand(IProject existingProject) {
		// Only CCS projects get a modification command; callers receive null for any other
		// project.
		if (!ProjectCoreUtils.isCCSProject(existingProject)) {
			return null;
		}

		return new CCSProjectModificationCommand(existingProject);
	}

	@Override
	public Object run(IServiceCommand cmd, IServiceCallback callback, IProgressMonitor monitor) throws CoreException {
		// Accepts only commands of this service's own type; any other command fails the assertion.
		Assert.isTrue(cmd instanceof CCSProjectModificationCommand);

		modifyCCSProject((CCSProjectModificationCommand)cmd, callback, monitor);

		return null;
	}

	// =========================== modification ===========================

	public void modifyCCSProject(CCSProjectModificationCommand cmd, IServiceCallback callback) throws CoreException {
		modifyCCSProject(cmd, callback, null);
	}

	public void modifyCCSProject(CCSProjectModificationCommand cmd, IServiceCallback callback, IProgressMonitor monitor) throws CoreException {
		// Null callback and monitor are replaced so the code below can use them without checks.
		if (callback == null)
			callback = new NullCallback();

		if (monitor == null)
			monitor = new NullProgressMonitor();

		// Each extension later consumes one unit through its own sub-monitor.
		monitor.beginTask(ProjectCoreMessages.projectModifier_task_modifyingProject, 5 + cmd.extensions.size());

		try {
			// JIT mode is set before validating. The first call runs the checks while the stored
			// result is still null, and later validate calls during the modification return the
			// stored result.
			cmd.inJITValidationMode = true;
			cmd.jitValidationResult = cmd.validate(callback);

			if (!cmd.jitValidationResult) {
				return;
			}

			// The project is checked only after validation, so a device-only command first reports
			// device problems, if any.
			if ((cmd.project == null) || !ProjectCoreUtils.isCCSProject(cmd.project)) {
				callback.handleError(ProjectCoreMessages.projectModifier_msg_nullProject, 0);
				return;
			}

			// The description is obtained here and saved once inside the runnable after every
			// configuration has been processed.
			ICProjectDescription projectDescription = CoreModel.getDefault().getProjectDescription(cmd.project);
			if (projectDescription == null) {
				callback.handleError(ProjectCoreMessages.projectModifier_msg_nullProject, 0);
				return;
			}

			final CCSProjectModificationCommand fCmd = cmd;
			final ICProjectDescription fProjectDescription = projectDescription;
			final IServiceCallback fCallback = callback;
			final IProgressMonitor fMonitor = monitor;

			IWorkspace ws = ResourcesPlugin.getWorkspace();

			// All changes run as one workspace operation under the build rule, with resource
			// change notification deferred by AVOID_UPDATE.
			ws.run(new IWorkspaceRunnable() {

				@SuppressWarnings("deprecation")
				public void run(IProgressMonitor monitor) throws CoreException {

					// Each affected configuration is re-initialized separately, with its own copy
					// and its own initializer data.
					for (IConfiguration configuration : fCmd.getAffectedConfigurations()) {
						ICConfigurationDescription configurationDescription = fProjectDescription.getConfigurationById(configuration.getId());

						// A placeholder tool chain has no settings worth copying, so its
						// configuration is initialized straight from the command data.
						if (configuration.getToolChain().getBaseId().endsWith(".ToolchainPlaceholder")) {
							// placeholder toolchain: initialize the configuration directly
							CommonProjectCorePlugin.getDefault().getConfigurationInitializer(configuration).initialize(fCmd.getInitializerData());
							continue;
						}

						// create a temporary copy of the configuration to serve as the settings source

						IConfiguration baseConfiguration = CTIProjectCoreUtils.getRootSuperClass(configuration);
						// The copy gets a fresh child id of the root configuration. The s_
						// description is the source of old settings, and the t_ description is the
						// original configuration being rewritten.
						String obsoleteConfigurationId = CTIProjectCoreUtils.generateChildId(baseConfiguration);

						final ICConfigurationDescription t_configurationDescription = configurationDescription;
						// The copy is created in the same project description, with the original's
						// name and its description as the base.
						final ICConfigurationDescription s_configurationDescription = fProjectDescription.createConfiguration(obsoleteConfigurationId, configuration.getName(), configurationDescription);

						final IConfiguration t_configuration = ManagedBuildManager.getConfigurationForDescription(t_configurationDescription);
						final IConfiguration s_configuration = ManagedBuildManager.getConfigurationForDescription(s_configurationDescription);

						// The initializer works on the original (target) configuration, and the
						// command's initializer data is rebuilt for each configuration.
						AConfigurationInitializer initializer = CommonProjectCorePlugin.getDefault().getConfigurationInitializer(t_configurationDescription);
						Map<String,Object> initializerData = fCmd.getInitializerData();

						boolean success = true;

						// Read from the copy, so it is the tool chain the configuration had before
						// this command.
						ICommonTypes.ToolChain toolChain = CTIProjectCoreUtils.getToolChain(s_configuration);

						// transition toolchain if needed

						if ((fCmd.toolChain != null) && (fCmd.toolChain != toolChain)) {
							// The target tool's superclass is captured before re-initialization so
							// the matching tool can be found afterwards.
							ITool targetToolSuperclass = t_configuration.getTargetTool().getSuperClass();

							// The renamed original becomes the configuration for the new tool
							// chain. The copy keeps the old name and is not removed in this
							// branch, so the project retains the old configuration beside the new
							// one.
							t_configuration.setName(AConfigurationInitializer.composeConfigurationNameForToolChain(t_configuration, fCmd.toolChain));
							fCallback.handleInfo(NLS.bind(ProjectCoreMessages.projectModifier_msg_newConfiguration, new Object[] {t_configuration.getName(), s_configuration.getName(), fCmd.toolChain}), 0);

							// Arguments gathered from the old configuration are combined with the
							// command's data before the target is initialized with them.
							initializerData = initializer.collectInitializerArguments(s_configuration, initializerData);

							initializer.initialize(initializerData);

							// apply all other settings from the old configuration

							success = initializer.initializeFromExisting(s_configuration, !fCmd.reinitializeSettings, initializerData);

							// restore the target tool

							for (ITool tool : s_configuration.getTools()) {
								// Picks the copy's tool whose superclass matches the captured one
								// and makes it the copy's target tool.
								if (tool.getSuperClass() == targetToolSuperclass) {
									s_configuration.getToolChain().setTargetToolIds(tool.getId());
									break;
								}
							}
						}

						else {
							// move settings from the temporary copy back to the original, then drop the copy

							success = initializer.initializeFromExisting(s_configuration, !fCmd.reinitializeSettings, initializerData);
							// Without a tool chain change, the copy only served as the settings
							// source and is dropped from the description.
							fProjectDescription.removeConfiguration(s_configurationDescription);
						}

						if (!success) {
							// Initialization failure does not stop the loop; the user is pointed
							// to the project log and the remaining configurations are still
							// processed.
							fCallback.handleError(NLS.bind(ProjectCoreMessages.projectModifier_msg_initializationErrorsLogged, "project.log"), 0);
						}
					}

					// save description
					CoreModel.getDefault().setProjectDescription(fCmd.project, fProjectDescription);

					// The core model is refreshed after the description is saved, so the steps
					// below see the re-initialized configurations.
					ProjectStateMonitor.updateProjectCoreModel_fullAndSlow(fCmd.project);

					// extensions

					for (IProjectModificationCommandExtension ext : fCmd.extensions) {
						// Extensions modify the project after the description is saved, each with
						// one unit of the outer monitor.
						ext.modifyProject(fCmd, fCallback, new SubProgressMonitor(fMonitor, 1));
					}

					// variables, resources, build options and steps

					defineVariables(fCmd, fCallback);
					// Template variables come before copied and linked resources, and all of them
					// come before build options and build steps.
					addCopiedResources(fCmd, fCallback);
					addLinkedResources(fCmd, fCallback);
					setBuildOptions(fCmd, fCallback);
					setBuildSteps(fCmd, fCallback);

					// set template implied settings

					if (fCmd.template != null)
					{
						// Template imports, exports and raw properties are stored for the project
						// only when a template is selected.
						CCSProjectSettings.INSTANCE.setDeclaredImports(fCmd.project, fCmd.template.getDeclaredImports());
						CCSProjectSettings.INSTANCE.setDefinedExports(fCmd.project, fCmd.template.getDefinedExports());
						CCSProjectSettings.INSTANCE.setTemplateProperties(fCmd.project, fCmd.template.getRawProperties());

						for (IProjectTemplate.FileData fd : fCmd.template.getFiles()) {
							// Only files that have a target resource can be excluded, and they are
							// excluded in every affected configuration.
							if (fd.excludeFromBuild && (fd.targetResource != null)) {
								for (IConfiguration configuration : fCmd.getAffectedConfigurations()) {
									CTIProjectCoreUtils.excludeFromBuild(fd.targetResource, configuration, true);
								}
							}
						}

						if (fCmd.template.getInitializer() != null) {
							// The template's initializer runs after every other template-implied
							// setting has been applied.
							fCmd.template.getInitializer().run(fCmd.project);
						}
					}

					// settings that override template implied settings

					if (fCmd.referencedProjectNames != null) {
						// These settings come after the template so that they override what the
						// template implied.
						setProjectReferences(fCmd.referencedProjectNames, fCmd.project, fCallback);
					}

					if (fCmd.connection != null) {
						ProjectCoreUtils.setConnection(fCmd.project, fCmd.connection);
					}

					if (fCmd.sourceLookupPath != null) {
						CCSProjectSettings.INSTANCE.setSourceLookupPath(fCmd.project, fCmd.sourceLookupPath);
					}

					// save build info

					CTIProjectCoreUtils.saveBuildInfo(fCmd.project);
				}
			}, ws.getRuleFactory().buildRule(), IWorkspace.AVOID_UPDATE, null);
		}
		finally {
			// The monitor is finished on every exit, including validation failures and missing
			// projects.
			monitor.done();
		}
	}

	// =========================== helpers ===========================

	private static void defineVariables(CCSProjectModificationCommand cmd, IServiceCallback callback) throws CoreException {
		// Path, build and environment variables come only from the template; nothing is defined
		// without one.
		if (cmd.template != null) {
			definePathVariables(cmd.template.getPathVariables(), cmd.project, callback);
			defineBuildVariables(cmd.template.getBuildVariables(), cmd.project, callback);
			defineEnvVariables(cmd.template.getEnvVariables(), cmd.project, callback);
		}
	}

	private static void addCopiedResources(CCSProjectModificationCommand cmd, IServiceCallback callback) throws CoreException {
		if (cmd.template != null) {
			// skipped for the empty-project-with-main template in test mode

			if (!CommonCorePlugin.inTestMode() || !cmd.template.getId().startsWith("com.ti.common.project.core.emptyProjectWithMainTemplate")) {
				// Skipped only when both in test mode and the template id starts with the
				// empty-project-with-main prefix. Outside test mode files are always copied.
				addCopiedResources(cmd.template.getFiles(), cmd.project, callback, getFileDataResolver(cmd), null);
			}
		}
	}

	private static void addLinkedResources(CCSProjectModificationCommand cmd, IServiceCallback callback) throws CoreException {
		if (cmd.template != null) {
			// skipped for the empty-project-with-main template in test mode

			if (!CommonCorePlugin.inTestMode() || !cmd.template.getId().startsWith("com.ti.common.project.core.emptyProjectWithMainTemplate")) {
				// Uses the same test-mode condition as addCopiedResources, so both resource kinds
				// are skipped or processed together.
				addLinkedResources(cmd.template.getFiles(), cmd.project, callback);
			}
		}
	}
	
	// Stages run in order: template-wide options, template per-configuration options, command
	// options, overriding command options, template file options, deferred tool enablement, then
	// options set by id. For a single-valued option, the stage written last determines the final
	// value.
	private static void setBuildOptions(CCSProjectModificationCommand cmd, IServiceCallback callback) throws CoreException {
		try {

			// Each flag becomes true when the template enables that tool across all affected
			// configurations, so the per-configuration and command enablements below skip a
			// redundant enable.
			boolean optiShareToolEnabledForAllConfigurations = false;
			boolean hexToolEnabledForAllConfigurations = false;
			boolean objcopyToolEnabledForAllConfigurations = false;

			if (cmd.template != null) {
				// Template-wide lines apply to every affected configuration. Unrecognized flags go
				// to OTHER_FLAGS where the tool chain allows it.
				doSetBuildOptions(toCommandLineData(cmd.template.getCompilerBuildOptions()), "com.ti.ccstudio.buildDefinitions.baseCompilerTool", cmd, callback);
				doSetBuildOptions(toCommandLineData(cmd.template.getLinkerBuildOptions()), "com.ti.ccstudio.buildDefinitions.baseLinkerTool", cmd, callback);
				doSetBuildOptions(toCommandLineData(cmd.template.getArchiverBuildOptions()), "com.ti.ccstudio.buildDefinitions.baseArchiverTool", cmd, callback);
				doSetBuildOptions(toCommandLineData(cmd.template.getHexBuildOptions()), "com.ti.ccstudio.buildDefinitions.baseHexTool:hex", cmd, callback);
				doSetBuildOptions(toCommandLineData(cmd.template.getObjcopyBuildOptions()), "com.ti.ccstudio.buildDefinitions.baseHexTool:objcopy", cmd, callback);
				doSetBuildOptions(toCommandLineData(cmd.template.getSysConfigBuildOptions()), "com.ti.ccstudio.buildDefinitions.baseSysConfigTool", cmd, callback);
				doSetBuildOptions(toCommandLineData(cmd.template.getOptiShareBuildOptions()), "com.ti.ccstudio.buildDefinitions.baseOptiShareTool", cmd, callback);
				// Same OptiShare tool, but parsed with the "LINKER" disambiguation prefix so that
				// its linker options are matched.
				doSetBuildOptions(toCommandLineData(cmd.template.getOptiShareLinkerBuildOptions()), "com.ti.ccstudio.buildDefinitions.baseOptiShareTool", "LINKER", cmd, callback);

				// Source-specific passes accept only options with
				// SourceSpecificOptionApplicability. Any other flag falls through to the
				// language's catch-all tag when unrecognized flags are allowed.
				doSetBuildOptions(toCommandLineData(cmd.template.getCompilerBuildOptions_c()),	"com.ti.ccstudio.buildDefinitions.baseCompilerTool", "C_SPECIFIC_FLAGS", true, cmd, callback);
				doSetBuildOptions(toCommandLineData(cmd.template.getCompilerBuildOptions_cpp()),	"com.ti.ccstudio.buildDefinitions.baseCompilerTool", "CPP_SPECIFIC_FLAGS", true, cmd, callback);
				doSetBuildOptions(toCommandLineData(cmd.template.getCompilerBuildOptions_asm()),	"com.ti.ccstudio.buildDefinitions.baseCompilerTool", "ASM_SPECIFIC_FLAGS", true, cmd, callback);
				
				// set OptiShare output patterns and enable secondary tools
				for (IConfiguration configuration : cmd.getAffectedConfigurations()) {
					// Output patterns are set only when the configuration has an OptiShare tool
					// and the pattern is non-empty.
					ITool optiShareTool = CTIProjectCoreUtils.getOptiShareTool(configuration.getToolChain());
					if (optiShareTool != null) {
						// set output file patterns
						String optiShareOptimizedOutputPattern = cmd.template.getOptiShareOptimizedOutputPattern();
						if (optiShareOptimizedOutputPattern != null && !optiShareOptimizedOutputPattern.isEmpty()) {
							CTIProjectCoreUtils.setBuildOption(optiShareTool, CTIProjectCoreUtils.getOptionByTag(optiShareTool, "OPTIMIZED_OUTPUT_FILE"), optiShareOptimizedOutputPattern);
						}
						String optiShareOptimizedLinkInfoPattern = cmd.template.getOptiShareOptimizedLinkInfoPattern();
						if (optiShareOptimizedLinkInfoPattern != null && !optiShareOptimizedLinkInfoPattern.isEmpty()) {
							CTIProjectCoreUtils.setBuildOption(optiShareTool, CTIProjectCoreUtils.getOptionByTag(optiShareTool, "OPTIMIZED_LINK_INFO_FILE"), optiShareOptimizedLinkInfoPattern);
						}
					}
					
					// The template's enable switches apply to every affected configuration.
					if (cmd.template.getEnableOptiShareTool()) {
						CTIProjectCoreUtils.enableSecondaryTool(configuration, optiShareTool);
						optiShareToolEnabledForAllConfigurations = true;
					}
					if (cmd.template.getEnableHexTool()) {
						CTIProjectCoreUtils.enableSecondaryTool(configuration, CTIProjectCoreUtils.getHexTool(configuration.getToolChain()));
						hexToolEnabledForAllConfigurations = true;
					}
					if (cmd.template.getEnableObjcopyTool()) {
						CTIProjectCoreUtils.enableSecondaryTool(configuration, CTIProjectCoreUtils.getObjcopyTool(configuration.getToolChain()));
						objcopyToolEnabledForAllConfigurations = true;
					}
				}

				// Per-configuration template data is scoped to the configuration named cd.name
				// through toCommandLineData.
				for (IProjectTemplate.ConfigurationData cd : cmd.template.getConfigurations()) {
					doSetBuildOptions(toCommandLineData(cd.compilerBuildOptions, cd), "com.ti.ccstudio.buildDefinitions.baseCompilerTool", cmd, callback);
					doSetBuildOptions(toCommandLineData(cd.linkerBuildOptions, cd), "com.ti.ccstudio.buildDefinitions.baseLinkerTool", cmd, callback);
					doSetBuildOptions(toCommandLineData(cd.archiverBuildOptions, cd), "com.ti.ccstudio.buildDefinitions.baseArchiverTool", cmd, callback);
					doSetBuildOptions(toCommandLineData(cd.hexBuildOptions, cd), "com.ti.ccstudio.buildDefinitions.baseHexTool:hex", cmd, callback);
					doSetBuildOptions(toCommandLineData(cd.objcopyBuildOptions, cd), "com.ti.ccstudio.buildDefinitions.baseHexTool:objcopy", cmd, callback);
					doSetBuildOptions(toCommandLineData(cd.sysConfigBuildOptions, cd), "com.ti.ccstudio.buildDefinitions.baseSysConfigTool", cmd, callback);
					doSetBuildOptions(toCommandLineData(cd.optiShareBuildOptions, cd), "com.ti.ccstudio.buildDefinitions.baseOptiShareTool", cmd, callback);
					doSetBuildOptions(toCommandLineData(cd.optiShareLinkerBuildOptions, cd), "com.ti.ccstudio.buildDefinitions.baseOptiShareTool", "LINKER", cmd, callback);
					doSetBuildOptions(toCommandLineData(cd.compilerBuildOptions_c, cd), "com.ti.ccstudio.buildDefinitions.baseCompilerTool", "C_SPECIFIC_FLAGS", true, cmd, callback);
					doSetBuildOptions(toCommandLineData(cd.compilerBuildOptions_cpp, cd), "com.ti.ccstudio.buildDefinitions.baseCompilerTool", "CPP_SPECIFIC_FLAGS", true, cmd, callback);
					doSetBuildOptions(toCommandLineData(cd.compilerBuildOptions_asm, cd), "com.ti.ccstudio.buildDefinitions.baseCompilerTool", "ASM_SPECIFIC_FLAGS", true, cmd, callback);

					// set OptiShare output patterns and enable secondary tools for the matching configuration
					for (IConfiguration configuration : cmd.getAffectedConfigurations()) {
						// Only the configuration whose name equals cd.name receives this entry's
						// patterns and tool enablement.
						if (!configuration.getName().equals(cd.name)) {
							continue;
						}
						ITool optiShareTool = CTIProjectCoreUtils.getOptiShareTool(configuration.getToolChain());
						if (optiShareTool != null) {
							// set output file patterns
							if (cd.optiShareOptimizedOutputPattern != null && !cd.optiShareOptimizedOutputPattern.isEmpty()) {
								CTIProjectCoreUtils.setBuildOption(optiShareTool, CTIProjectCoreUtils.getOptionByTag(optiShareTool, "OPTIMIZED_OUTPUT_FILE"), cd.optiShareOptimizedOutputPattern);
							}
							if (cd.optiShareOptimizedLinkInfoPattern != null && !cd.optiShareOptimizedLinkInfoPattern.isEmpty()) {
								CTIProjectCoreUtils.setBuildOption(optiShareTool, CTIProjectCoreUtils.getOptionByTag(optiShareTool, "OPTIMIZED_LINK_INFO_FILE"), cd.optiShareOptimizedLinkInfoPattern);
							}
						}
						
						// Skips the enable when the template already enabled the tool for all
						// configurations.
						if (cd.enableOptiShareTool && !optiShareToolEnabledForAllConfigurations) {
							CTIProjectCoreUtils.enableSecondaryTool(configuration, optiShareTool);
						}
						if (cd.enableHexTool && !hexToolEnabledForAllConfigurations) {
							CTIProjectCoreUtils.enableSecondaryTool(configuration, CTIProjectCoreUtils.getHexTool(configuration.getToolChain()));
						}
						if (cd.enableObjcopyTool && !objcopyToolEnabledForAllConfigurations) {
							CTIProjectCoreUtils.enableSecondaryTool(configuration, CTIProjectCoreUtils.getObjcopyTool(configuration.getToolChain()));
						}
					}
				}
			}

			// command options

			doSetBuildOptions(cmd.compilerBuildOptions, "com.ti.ccstudio.buildDefinitions.baseCompilerTool", cmd, callback);
			// Command lines are applied after all template options. The command has no archiver
			// list, so only the tools shown here receive them.
			doSetBuildOptions(cmd.linkerBuildOptions, "com.ti.ccstudio.buildDefinitions.baseLinkerTool", cmd, callback);
			doSetBuildOptions(cmd.hexBuildOptions, "com.ti.ccstudio.buildDefinitions.baseHexTool:hex", cmd, callback);
			doSetBuildOptions(cmd.objcopyBuildOptions, "com.ti.ccstudio.buildDefinitions.baseHexTool:objcopy", cmd, callback);
			doSetBuildOptions(cmd.sysConfigBuildOptions, "com.ti.ccstudio.buildDefinitions.baseSysConfigTool", cmd, callback);
			doSetBuildOptions(cmd.optiShareBuildOptions, "com.ti.ccstudio.buildDefinitions.baseOptiShareTool", cmd, callback);
			doSetBuildOptions(cmd.optiShareLinkerBuildOptions, "com.ti.ccstudio.buildDefinitions.baseOptiShareTool", "LINKER", cmd, callback);

			doSetBuildOptions(cmd.compilerBuildOptions_c, "com.ti.ccstudio.buildDefinitions.baseCompilerTool", "C_SPECIFIC_FLAGS", true, cmd, callback);
			doSetBuildOptions(cmd.compilerBuildOptions_cpp, "com.ti.ccstudio.buildDefinitions.baseCompilerTool", "CPP_SPECIFIC_FLAGS", true, cmd, callback);
			doSetBuildOptions(cmd.compilerBuildOptions_asm, "com.ti.ccstudio.buildDefinitions.baseCompilerTool", "ASM_SPECIFIC_FLAGS", true, cmd, callback);

			// chained overriding sub-command

			if (cmd.overridingCommand != null) {
				// The overriding command's lists are applied to this command's configurations
				// after its own lines.
				doSetBuildOptions(cmd.overridingCommand.compilerBuildOptions, "com.ti.ccstudio.buildDefinitions.baseCompilerTool", cmd, callback);
				doSetBuildOptions(cmd.overridingCommand.linkerBuildOptions, "com.ti.ccstudio.buildDefinitions.baseLinkerTool", cmd, callback);
				doSetBuildOptions(cmd.overridingCommand.hexBuildOptions, "com.ti.ccstudio.buildDefinitions.baseHexTool:hex", cmd, callback);
				doSetBuildOptions(cmd.overridingCommand.objcopyBuildOptions, "com.ti.ccstudio.buildDefinitions.baseHexTool:objcopy", cmd, callback);
				doSetBuildOptions(cmd.overridingCommand.sysConfigBuildOptions, "com.ti.ccstudio.buildDefinitions.baseSysConfigTool", cmd, callback);
				doSetBuildOptions(cmd.overridingCommand.optiShareBuildOptions, "com.ti.ccstudio.buildDefinitions.baseOptiShareTool", cmd, callback);
				doSetBuildOptions(cmd.overridingCommand.optiShareLinkerBuildOptions, "com.ti.ccstudio.buildDefinitions.baseOptiShareTool", "LINKER", cmd, callback);

				doSetBuildOptions(cmd.overridingCommand.compilerBuildOptions_c, "com.ti.ccstudio.buildDefinitions.baseCompilerTool", "C_SPECIFIC_FLAGS", true, cmd, callback);
				doSetBuildOptions(cmd.overridingCommand.compilerBuildOptions_cpp, "com.ti.ccstudio.buildDefinitions.baseCompilerTool", "CPP_SPECIFIC_FLAGS", true, cmd, callback);
				doSetBuildOptions(cmd.overridingCommand.compilerBuildOptions_asm, "com.ti.ccstudio.buildDefinitions.baseCompilerTool", "ASM_SPECIFIC_FLAGS", true, cmd, callback);
			}

			if (cmd.template != null) {
				// set file-specific options

				for (IProjectTemplate.FileData fd : cmd.template.getFiles()) {
					// File-specific template options are scoped to each file's target resource
					// path; files without a target resource produce no entries.
					doSetBuildOptions(toCommandLineData(fd.compilerBuildOptions, fd), "com.ti.ccstudio.buildDefinitions.baseCompilerTool", cmd, callback);
					doSetBuildOptions(toCommandLineData(fd.sysConfigBuildOptions, fd), "com.ti.ccstudio.buildDefinitions.baseSysConfigTool", cmd, callback);
				}
			}

			// set deferred tool enablement

			for (IConfiguration configuration : cmd.getAffectedConfigurations()) {
				// TRUE enables unless the template already did. FALSE disables even a tool the
				// template enabled. Null leaves the tool untouched.
				if (cmd.enableOptiShareTool == Boolean.TRUE && !optiShareToolEnabledForAllConfigurations) {
					CTIProjectCoreUtils.enableSecondaryTool(configuration, CTIProjectCoreUtils.getOptiShareTool(configuration.getToolChain()));
				}
				else if (cmd.enableOptiShareTool == Boolean.FALSE) {
					CTIProjectCoreUtils.disableSecondaryTool(configuration, CTIProjectCoreUtils.getOptiShareTool(configuration.getToolChain()));
				}
				if (cmd.enableHexTool == Boolean.TRUE && !hexToolEnabledForAllConfigurations) {
					CTIProjectCoreUtils.enableSecondaryTool(configuration, CTIProjectCoreUtils.getHexTool(configuration.getToolChain()));
				}
				else if (cmd.enableHexTool == Boolean.FALSE) {
					CTIProjectCoreUtils.disableSecondaryTool(configuration, CTIProjectCoreUtils.getHexTool(configuration.getToolChain()));
				}
				if (cmd.enableObjcopyTool == Boolean.TRUE && !objcopyToolEnabledForAllConfigurations) {
					CTIProjectCoreUtils.enableSecondaryTool(configuration, CTIProjectCoreUtils.getObjcopyTool(configuration.getToolChain()));
				}
				else if (cmd.enableObjcopyTool == Boolean.FALSE) {
					CTIProjectCoreUtils.disableSecondaryTool(configuration, CTIProjectCoreUtils.getObjcopyTool(configuration.getToolChain()));
				}
			}
		}
		catch (BuildException bx) {
			// A BuildException aborts the remaining stages of this block and is only logged. The
			// options set by id below still run.
			ProjectCorePlugin.log(bx);
		}

		// set specific options by ID, applied to every tool that has the option

		for (KeyValueData optionToSet : cmd.buildOptions) {

			// The configuration filter matches configuration names; a null filter means every
			// affected configuration.
			for (IConfiguration configuration : cmd.getAffectedConfigurations()) {
				if ((optionToSet.applicableConfigurations != null) && !optionToSet.applicableConfigurations.contains(configuration.getName())) {
					continue;
				}

				boolean anyOptionFound = false;

				for (ITool tool : configuration.getToolChain().getTools()) {

					// Every tool in the tool chain that has an option with this id receives the
					// value, not just the first such tool.
					IOption option = CTIProjectCoreUtils.getOptionById(tool, optionToSet.key);

					if (option != null) {
						try {
							anyOptionFound = true;
							// Marked found before setting, so a failed set produces a set-failure
							// warning instead of an unresolved-option warning.
							doSetBuildOption(tool, option, optionToSet.value, optionToSet.prepend);
						}
						catch (BuildException bx) {
							callback.handleWarning(NLS.bind(ProjectCoreMessages.projectModifier_msg_optionSetFailed, new Object[] {configuration.getName(), optionToSet.key, optionToSet.value}), 0);
							ProjectCorePlugin.log((String) null, bx);
						}
					}
				}

				// Warns per configuration when no tool in it has the option id.
				if (!anyOptionFound) {
					callback.handleWarning(NLS.bind(ProjectCoreMessages.projectModifier_msg_unresolvedOption, configuration.getName(), optionToSet.key), 0);
				}
			}
		}
	}

	// Convenience overloads: OTHER_FLAGS is the default catch-all tag, and source-specific
	// filtering is off unless requested.
	private static void doSetBuildOptions(List<CommandLineData> buildOptions, String toolBaseId, CCSProjectModificationCommand cmd, IServiceCallback callback) {
		doSetBuildOptions(buildOptions, toolBaseId, "OTHER_FLAGS", null, false, cmd, callback);
	}

	private static void doSetBuildOptions(List<CommandLineData> buildOptions, String toolBaseId, String optionCommandDisambiguationPrefix, CCSProjectModificationCommand cmd, IServiceCallback callback) {
		doSetBuildOptions(buildOptions, toolBaseId, "OTHER_FLAGS", optionCommandDisambiguationPrefix, false, cmd, callback);
	}

	private static void doSetBuildOptions(List<CommandLineData> buildOptions, String toolBaseId, String catchAllOptionTag, boolean isSourceSpecific, CCSProjectModificationCommand cmd, IServiceCallback callback) {
		doSetBuildOptions(buildOptions, toolBaseId, catchAllOptionTag, null, isSourceSpecific, cmd, callback);
	}

	/**
	 * Parses each command line and applies the recognized options to the matching tools; unrecognized
	 * flags go to the catch-all option where allowed, otherwise a warning is reported.
	 */
	private static void doSetBuildOptions(List<CommandLineData> buildOptions, String toolBaseId, String catchAllOptionTag, String optionCommandDisambiguationPrefix, boolean isSourceSpecific, CCSProjectModificationCommand cmd, IServiceCallback callback) {
		// A null list, as produced by toCommandLineData for a missing line, does nothing.
		if (buildOptions == null)
			return;

		for (CommandLineData optionsToSet : buildOptions) {

			// The line is pre-parsed once and reused for every configuration and tool. For
			// prepended lines the tokens are reversed, so prepending one at a time keeps their
			// order: "-a -b" becomes [-b, -a], and prepending -b then -a yields "-a -b".
			List<String> preParsedLine = ToolArgumentParser.preParseLine(optionsToSet.line);
			if (optionsToSet.prepend)
				Collections.reverse(preParsedLine);

			for (IConfiguration configuration : cmd.getAffectedConfigurations()) {

				// A configuration filter restricts the line to the named configurations; null
				// means all affected ones.
				if ((optionsToSet.applicableConfigurations != null) && !optionsToSet.applicableConfigurations.contains(configuration.getName()))
					continue;

				List<ITool> tools = new LinkedList<>();

				// Unscoped lines go to the configuration's tools with the given base id. Lines
				// with files or folders go only to those resources' tools.
				if ((optionsToSet.files == null) && (optionsToSet.folders == null)) {
					// apply globally on toolBaseId
					tools.addAll(Arrays.asList(CTIProjectCoreUtils.getToolsByBaseId(configuration.getToolChain(), toolBaseId)));
				}

				else {
					// apply to files

					if (optionsToSet.files != null) {
						for (IPath p : optionsToSet.files) {
							// Looks for resource info at exactly this path and creates file info
							// if none exists. An existing non-file info at that path produces a
							// warning instead.
							Object resourceInfo = configuration.getResourceInfo(p, true);
							if (resourceInfo == null) {
								resourceInfo = configuration.createFileInfo(p);
							}
							if (resourceInfo instanceof IFileInfo) {
								// For files, every tool the file invokes is used, without
								// filtering by toolBaseId.
								tools.addAll(Arrays.asList(((IFileInfo)resourceInfo).getToolsToInvoke()));
							}
							else {
								callback.handleWarning(NLS.bind(ProjectCoreMessages.projectModifier_msg_fileOptionSetFailed, configuration.getName(), p), 0);
							}
						}
					}

					// apply to folders

					if (optionsToSet.folders != null) {
						for (IPath p : optionsToSet.folders) {
							Object resourceInfo = configuration.getResourceInfo(p, true);
							if (resourceInfo == null) {
								resourceInfo = configuration.createFolderInfo(p);
							}
							if (resourceInfo instanceof IFolderInfo) {
								// For folders, the folder's own tool chain is searched for tools
								// with the given base id.
								tools.addAll(Arrays.asList(CTIProjectCoreUtils.getToolsByBaseId(((IFolderInfo)resourceInfo).getToolChain(), toolBaseId)));
							}
							else {
								callback.handleWarning(NLS.bind(ProjectCoreMessages.projectModifier_msg_folderOptionSetFailed, configuration.getName(), p), 0);
							}
						}
					}
				}

				for (ITool tool : tools) {

					// Tool chain and root tool id are taken from the tool itself, since file and
					// folder tools may belong to resource-level configurations.
					ICommonTypes.ToolChain toolChain = CTIProjectCoreUtils.getToolChain(CTIProjectCoreUtils.getConfiguration(tool));
					String baseToolId = CTIProjectCoreUtils.getRootSuperClass(tool).getId();
					
					// GNU tools, the TICLANG compiler and SysConfig accept unrecognized flags
					boolean allowUnrecognizedFlags = (toolChain == ICommonTypes.ToolChain.GNU) || 
													 ((toolChain == ICommonTypes.ToolChain.TICLANG) && "com.ti.ccstudio.buildDefinitions.baseCompilerTool".equals(baseToolId)) ||
													 "com.ti.ccstudio.buildDefinitions.baseSysConfigTool".equals(baseToolId);

					// Parsed per tool because recognizing options depends on the tool's option set
					// and the disambiguation prefix.
					ToolArgumentParser parser = new ToolArgumentParser(preParsedLine, tool, optionCommandDisambiguationPrefix);

					for (ToolArgumentParser.Arg arg : parser.parseAll()) {
						try {
							boolean optionSet = false;

							IOption option = arg.getOption();
							// When source-specific filtering is on, a recognized option that is
							// not source-specific is treated as unrecognized and may go to the
							// catch-all.
							if ((option != null) && (!isSourceSpecific || option.getApplicabilityCalculator() instanceof SourceSpecificOptionApplicability)) {
								try {
									// An argument is prepended if the whole line was marked
									// prepend or the parser flags that argument.
									doSetBuildOption(tool, option, arg.getValue(), optionsToSet.prepend || arg.toPrepend());
									optionSet = true;
								}
								catch (BuildException bx) {
									// Where unrecognized flags are allowed, a failed set falls
									// back to the catch-all; otherwise the exception reaches the
									// outer catch, which warns.
									if (!allowUnrecognizedFlags)
										throw bx; // to show warning later
								}
							}

							// The raw flag text is added to the catch-all option only when it is a
							// string-list option.
							if (!optionSet && allowUnrecognizedFlags) {
								option = CTIProjectCoreUtils.getOptionByTag(tool, catchAllOptionTag);
								if ((option != null) && (option.getValueType() == IOption.STRING_LIST)) {
									CTIProjectCoreUtils.setBuildOption(tool, option, arg.getRawFlagString());
									optionSet = true;
								}
							}

							// Reached when the flag matched no option and could not go to a
							// catch-all.
							if (!optionSet) {
								callback.handleWarning(NLS.bind(ProjectCoreMessages.projectModifier_msg_unrecognizedOptionSetting, configuration.getName(), arg), 0);
							}
						}
						catch (BuildException e) {
							callback.handleWarning(NLS.bind(ProjectCoreMessages.projectModifier_msg_unrecognizedOptionSetting, configuration.getName(), arg), 0);
						}
					}
				}
			}
		}
	}

	// Besides setting the value, some options switch a related mode option on the same tool to
	// manual.
	private static void doSetBuildOption(ITool tool, IOption option, Object value, boolean prepend) throws BuildException {
		CTIProjectCoreUtils.setBuildOption(tool, option, value, prepend);

		// Setting an object directory or a manual output directory also sets the tool's directory
		// mode to manual, so the given location is used.
		if (option.getBaseId().endsWith("OBJ_DIRECTORY") || option.getBaseId().endsWith("OUTPUT_DIR__MANUAL")) {
			// switch the directory mode to manual in the same tool the location was set on

			CTIProjectCoreUtils.setBuildOption(tool, ProjectCoreUtils.getDirectoryModeOption(tool), "*.manual");
		}

		// also switch the OptiShare memory spec mode to manual when a memory spec is given

		if (option.getBaseId().endsWith("MEM_SPEC") && "com.ti.ccstudio.buildDefinitions.baseOptiShareTool".equals(CTIProjectCoreUtils.getRootSuperClass(tool).getId())) {
			// A memory spec switches MEM_SPEC_MODE to manual, but only on tools whose root is the
			// OptiShare tool.
			CTIProjectCoreUtils.setBuildOption(tool, CTIProjectCoreUtils.getOptionByTag(tool, "MEM_SPEC_MODE"), "*.manual");
		}
	}
	
	// Template steps run first, then per-configuration template steps, then command steps. Each
	// set replaces the previous one, so for a configuration named in all three, the command's last
	// applicable step remains.
	private static void setBuildSteps(CCSProjectModificationCommand cmd, IServiceCallback callback) {
		if (cmd.template != null) {
			doSetBuildSteps(toCommandLineData(cmd.template.getPreBuildStep()), true, cmd, callback);
			doSetBuildSteps(toCommandLineData(cmd.template.getPostBuildStep()), false, cmd, callback);

			for (IProjectTemplate.ConfigurationData cd : cmd.template.getConfigurations()) {
				doSetBuildSteps(toCommandLineData(cd.preBuildStep, cd), true, cmd, callback);
				doSetBuildSteps(toCommandLineData(cd.postBuildStep, cd), false, cmd, callback);
			}
		}

		doSetBuildSteps(cmd.preBuildSteps, true, cmd, callback);
		doSetBuildSteps(cmd.postBuildSteps, false, cmd, callback);
	}

	// Each step is written to every affected configuration its filter allows; isPre selects
	// pre-build or post-build.
	private static void doSetBuildSteps(List<CommandLineData> buildSteps, boolean isPre, CCSProjectModificationCommand cmd, IServiceCallback callback) {
		if (buildSteps == null)
			return;

		for (CommandLineData buildStep : buildSteps) {
			for (IConfiguration configuration : cmd.getAffectedConfigurations()) {
				if ((buildStep.applicableConfigurations != null) && !buildStep.applicableConfigurations.contains(configuration.getName()))
					continue;

				if (isPre)
					configuration.setPrebuildStep(buildStep.line);
				else
					configuration.setPostbuildStep(buildStep.line);
			}
		}
	}

	// Null stays null so the doSet helpers return early. Otherwise one unfiltered entry applies to
	// every affected configuration.
	private static List<CommandLineData> toCommandLineData(String commandLine) {
		if (commandLine == null)
			return null;

		return Arrays.asList(new CommandLineData(commandLine));
	}

	// Wraps a template configuration line so it applies only to the configuration named cd.name.
	private static List<CommandLineData> toCommandLineData(String commandLine, IProjectTemplate.ConfigurationData cd) {
		if (commandLine == null)
			return null;

		return Arrays.asList(new CommandLineData(commandLine, Collections.singleton(cd.name)));
	}

	// Scopes the line to the file's project-relative path. It returns null without a target
	// resource, so that file contributes nothing.
	private static List<CommandLineData> toCommandLineData(String commandLine, IProjectTemplate.FileData fd) {
		if ((commandLine == null) || (fd.targetResource == null)) 
			return null;

		return Arrays.asList(new CommandLineData(commandLine, false, Collections.singleton(fd.targetResource.getProjectRelativePath()), null, null));
	}

	@SuppressWarnings("deprecation")
	static void setProjectReferences(Set<String> referencedProjectNames, IProject project, IServiceCallback callback) throws CoreException {

		// Null means no references were requested, so existing dependencies are left untouched.
		if (referencedProjectNames == null) {
			// user didn't set this field
			return;
		}

		// Projects that are not CCS projects are left unchanged.
		if (!ProjectCoreUtils.isCCSProject(project)) {
			return;
		}

		IWorkspaceRoot wsr = ResourcesPlugin.getWorkspace().getRoot();
		// Names map to workspace project handles; duplicate names collapse to one handle.
		Set<IProject> referencedProjects = new LinkedHashSet<>(referencedProjectNames.size());

		for (String referencedProjectName : referencedProjectNames) {
			referencedProjects.add(wsr.getProject(referencedProjectName));
		}

		// Unlike the other helpers, this updates every configuration of the project, not only the
		// affected ones.
		for (IConfiguration configuration : CTIProjectCoreUtils.getManagedProject(project).getConfigurations()) {

			Map<IProject, AConfigurationSettings.ConfigurationReference> dependenciesToAdd = new LinkedHashMap<>();

			for (IProject referencedProject : referencedProjects) {
				// reference the configuration with the same name, otherwise the active one

				IConfiguration refConfiguration = CTIProjectCoreUtils.findBuildConfigurationByName(configuration.getName(), referencedProject);
				// Refers to the referenced project's configuration of the same name; when none
				// exists, its active configuration is used.
				if (refConfiguration != null) {
					dependenciesToAdd.put(referencedProject, new AConfigurationSettings.ConfigurationReference(refConfiguration));
				}
				else {
					dependenciesToAdd.put(referencedProject, AConfigurationSettings.ConfigurationReference.ACTIVE);
				}
			}

			// Existing dependencies are kept. An entry for an already referenced project is
			// replaced, and other projects' entries remain.
			Map<IProject, AConfigurationSettings.ConfigurationReference> value = CTIProjectCoreUtils.getDependencies(configuration);
			value.putAll(dependenciesToAdd);

			CTIProjectCoreUtils.setDependencies(value, configuration);
		}
	}
}
