/*
 * Checks one build configuration of a CCS project before it is built and reports what it finds as
 * problem markers on the project and its members, with errors also returned in a status. The
 * static validate entry creates an instance and calls run. Run clears old markers and refreshes
 * the build model, then works through a fixed series of checks: CCS version, device, system
 * project, linked resources, codegen tool, products, required path variables, tool options, build
 * delegates and project references. Most errors return at once with a failed status, while
 * warnings only add markers and let the checks continue. The two policy enums, stored as strings
 * in project-scoped preferences, decide whether a CCS version mismatch is a warning or an error,
 * and whether compiler and product versions must match exactly.
 */
package com.ti.ccstudio.project.core.internal.build;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.internal.options.PreprocOptionApplicabilityCalculator;
import com.ti.ccstudio.project.core.internal.settings.CCSConfigurationSettings;
import com.ti.ccstudio.project.core.internal.settings.CCSProjectSettings;
import com.ti.ccstudio.project.core.internal.settings.SystemProjectSettings;
import com.ti.ccstudio.project.core.internal.tools.CodegenToolDiscoveryManager;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;
import com.ti.common.project.core.internal.build.IBuildDelegate;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.core.cdtvariables.CdtVariableStatus;
import org.eclipse.cdt.managedbuilder.core.BuildException;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IResourceConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.cdt.managedbuilder.internal.macros.MbsMacroSupplier;
import org.eclipse.cdt.managedbuilder.macros.BuildMacroException;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacroProvider;
import org.eclipse.cdt.managedbuilder.macros.IOptionContextData;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IPathVariableManager;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.URIUtil;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.osgi.util.NLS;
import org.osgi.service.prefs.BackingStoreException;

/**
 * An instance is bound to one configuration; each call to run deletes this marker type across the
 * whole project and creates the markers again from scratch.
 */
public class ProjectValidator
{

	/**
	 * Decides how a condition such as a newer CCS version tag is reported: WARNING adds a warning
	 * marker and lets validation continue, ERROR adds an error marker and fails the run.
	 */
	public enum ConditionBasedValidationPolicy
	{
		/** Report a problem with an Error marker */
		ERROR,
		/** Report a problem with a Warning marker, and don't fail */
		WARNING;

		/**
		 * These are the stored preference spellings; fromString matches them exactly after
		 * trimming, so case matters.
		 */
		public static final String STR__ERROR = "error"; //$NON-NLS-1$
		public static final String STR__WARNING = "warning"; //$NON-NLS-1$

		/**
		 * Returns null for null, blank or unknown text; for example " error " gives ERROR but
		 * "Error" gives null. Callers then treat null like the non-ERROR case.
		 */
		public static ConditionBasedValidationPolicy fromString(String str)
		{
			if (str == null || (str = str.trim()).length() == 0)
				return null;
			if (STR__ERROR.equals(str))
				return ERROR;
			if (STR__WARNING.equals(str))
				return WARNING;
			/* Invalid string */
			return null;
		}

		/**
		 * Maps back to the same strings fromString accepts, so a value written by the setters
		 * reads back unchanged.
		 */
		@Override
		public String toString()
		{
			if (ERROR == this)
				return STR__ERROR;
			else if (WARNING == this)
				return STR__WARNING;
			else
				return null;
		}
	}

	/**
	 * Decides how a version requirement is matched: STRICT fails unless the found version equals
	 * the requested one, while FLEXIBLE leaves the decision to the other checks.
	 */
	public enum RuleBasedValidationPolicy
	{
		/** Make the rule pass only if there is an exact match */
		STRICT,
		/** Make the rule pass if there is an equivalent match */
		FLEXIBLE;

		public static final String STR__STRICT = "strict"; //$NON-NLS-1$
		public static final String STR__FLEXIBLE = "flexible"; //$NON-NLS-1$

		/**
		 * Parses the same way as the condition-based enum: trimmed, case-sensitive, and null for
		 * blank or unknown text.
		 */
		public static RuleBasedValidationPolicy fromString(String str)
		{
			if (str == null || (str = str.trim()).length() == 0)
				return null;
			if (STR__STRICT.equals(str))
				return STRICT;
			if (STR__FLEXIBLE.equals(str))
				return FLEXIBLE;
			/* Invalid string */
			return null;
		}

		@Override
		public String toString()
		{
			if (STRICT == this)
				return STR__STRICT;
			else if (FLEXIBLE == this)
				return STR__FLEXIBLE;
			else
				return null;
		}
	}

	/**
	 * Collects child statuses and uses the inherited code field to track the highest severity seen
	 * and the message of the first status that reached it, so the top-level message names the most
	 * serious problem.
	 */
	protected class ValidationStatus
	    extends MultiStatus
	{

		/**
		 * Starts with code 0 (OK) and an empty message; both are replaced as soon as a more severe
		 * child is added.
		 */
		public ValidationStatus()
		{
			super("com.ti.ccstudio.project.core", 0, new String(), null); //$NON-NLS-1$
		}

		/**
		 * Adds an ERROR child and returns this status, so a check can report and stop in one
		 * statement, as in return validationStatus.fail(msg).
		 */
		public IStatus fail(String rationale)
		{
			add(ProjectCorePlugin.createStatus(IStatus.ERROR, 0, rationale, null));
			return this;
		}

		@Override
		public void add(IStatus status)
		{
			super.add(status);

			// Only a strictly higher severity replaces the message. Adding WARNING (2) and then
			// ERROR (4) leaves code 4 with the error text, and a second ERROR keeps the first
			// error's text.
			if (status.getSeverity() > getCode())
			{
				setCode(status.getSeverity());
				setMessage(status.getMessage());
			}
		}
	}

	/**
	 * Keys in this plugin's project-scoped preference node; each holds the string form of a policy
	 * enum.
	 */
	private static final String PREF__CCS_VERSION_VALIDATION_POLICY = "ccsVersionValidationPolicy"; //$NON-NLS-1$
	private static final String PREF__COMPILER_VERSION_VALIDATION_POLICY = "compilerVersionValidationPolicy"; //$NON-NLS-1$
	private static final String PREF__PRODUCT_VERSIONS_VALIDATION_POLICY = "productVersionsValidationPolicy"; //$NON-NLS-1$

	private final IProject project;
	private final IConfiguration configuration;
	/**
	 * Supplies the effective and own product sets and the required variable names that run checks.
	 */
	private final CCSConfigurationSettings settings;

	/**
	 * Validates the configuration with a fresh instance; CoreExceptions from marker or resource
	 * operations propagate to the caller.
	 */
	public static IStatus validate(IConfiguration configuration)
	    throws CoreException
	{
		return new ProjectValidator(configuration).run();
	}

	/**
	 * The project comes from the configuration's owner, so every marker run creates lands on that
	 * project or one of its members.
	 */
	public ProjectValidator(IConfiguration configuration)
	{
		this.project = configuration.getOwner().getProject();
		this.configuration = configuration;
		this.settings = new CCSConfigurationSettings(configuration);
	}

	/**
	 * Returns a status whose severity is ERROR when the build should not go on; warnings appear
	 * only as markers. Check order matters: several checks return on the first error, and the
	 * later checks are then skipped and create no markers.
	 */
	public IStatus run()
	    throws CoreException
	{
		// Clear all problem markers that were installed by previous project builds
		project.deleteMarkers("com.ti.common.project.core.problemmarker", true, IResource.DEPTH_INFINITE); //$NON-NLS-1$

		// Make sure the Build Model is up-to-date
		ProjectStateMonitor.INSTANCE.updateProjectCoreModel(project, configuration);

		// Shared by all the checks below; fail adds to it, and most error branches return it
		// immediately.
		ValidationStatus validationStatus = new ValidationStatus();

		// Check if the project is pointing to an existing device
		Device device = ProjectCoreUtils.getDevice(project);
		// Two project tags are read: the variant tag string, compared with the running product's
		// composed tag, and the version tag, used as the starting project version.
		String ccsVersion_ProjectDatabase = CCSProjectSettings.INSTANCE.getCCSVariantTag(project);
		Version ccsVersion_ProjectModel = CCSProjectSettings.INSTANCE.getCCSVersionTag(project);

		Version ccsVersion = ccsVersion_ProjectModel;

		// Use the newer of the project's CCS version tag and the configuration's MBS version tag
		Version ccsVersion_ProjectProperties = ProjectCoreUtils.getCCSMBSVersionTag(configuration);
		// Takes the newer of the two tags. If the model tag is older than the configuration's MBS
		// tag, the MBS tag is used, so the comparison uses the highest version recorded in the
		// project.
		ccsVersion = (ccsVersion.isOlderThan(ccsVersion_ProjectProperties)) ?
		    ccsVersion_ProjectProperties : ccsVersion;

		// The two cases exclude each other. When the stored variant tag differs from the running
		// one, the variant numeral decides whether to report; the plain version is compared only
		// when the tags match. A differing tag whose numeral is 0 or less therefore skips both
		// reports.
		if (!CCSProjectSettings.composeCurrentCCSVariantTag().equals(ccsVersion_ProjectDatabase))
		{
			/* CCS Variant being used has changed versioning... */

			int ccsVariantNumeral;
			if ((ccsVariantNumeral = CCSProjectSettings.extractCCSVariantNumeral(
			    ccsVersion_ProjectDatabase)) > 0)
			{
				// Severity defaults to a warning, and only an explicit ERROR policy raises it, so
				// a null policy from an unrecognized preference string still yields a warning.
				int severity = IMarker.SEVERITY_WARNING;
				ConditionBasedValidationPolicy policy =
				    getCCSVersionValidationPolicy(project);
				if (policy == ConditionBasedValidationPolicy.ERROR)
				{
					severity = IMarker.SEVERITY_ERROR;
				}
				// The version shown in the message is first adjusted using the stored variant tag.
				ccsVersion =
				    CCSProjectSettings.getAdjustedCCSVersion(ccsVersion, ccsVersion_ProjectDatabase);
				String ccsVariant = CCSProjectSettings.extractCCSVariantName(ccsVersion_ProjectDatabase);

				IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
				marker.setAttribute(IMarker.SEVERITY, severity);
				marker.setAttribute(IMarker.LOCATION,
				    ProjectCoreMessages.makefileGenerator_location_project);
				marker.setAttribute(IMarker.MESSAGE, NLS.bind(
				    ProjectCoreMessages.makefileGenerator_msg_ccsVariantTooOld, ccsVersion, ccsVariant));
				// For a warning, the marker stays and validation continues; for an error, the same
				// text also fails the status and ends the run.
				if (severity == IMarker.SEVERITY_ERROR)
					return validationStatus.fail(NLS.bind(
					    ProjectCoreMessages.makefileGenerator_msg_ccsVariantTooOld, ccsVersion,
					    ccsVariant));
			}
		}
		else if (CCSProjectSettings.CCS_VERSION.isOlderThan(ccsVersion))
		{
			// Reached when the variant tags agree but the project version is newer than the
			// running CCS_VERSION; reported the same way as the variant case, with the same
			// policy.
			int severity = IMarker.SEVERITY_WARNING;
			ConditionBasedValidationPolicy policy =
			    getCCSVersionValidationPolicy(project);
			if (policy == ConditionBasedValidationPolicy.ERROR)
			{
				severity = IMarker.SEVERITY_ERROR;
			}
			ccsVersion =
			    CCSProjectSettings.getAdjustedCCSVersion(ccsVersion, ccsVersion_ProjectDatabase);
			IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
			marker.setAttribute(IMarker.SEVERITY, severity);
			marker.setAttribute(IMarker.LOCATION,
			    ProjectCoreMessages.makefileGenerator_location_project);
			marker.setAttribute(IMarker.MESSAGE,
			    NLS.bind(ProjectCoreMessages.makefileGenerator_msg_ccsVersionTooOld, ccsVersion));
			if (severity == IMarker.SEVERITY_ERROR)
				return validationStatus.fail(NLS.bind(
				    ProjectCoreMessages.makefileGenerator_msg_ccsVersionTooOld, ccsVersion));
		}

		// A device id with no matching device is an error. Having no id at all is not an error
		// here, and the later device test is skipped whenever device is null.
		String deviceId = ProjectCoreUtils.getDeviceId(project);
		if (device == null && deviceId != null)
		{
			// Device was deleted, but the configuration is pointing to it
			IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
			marker.setAttribute(IMarker.LOCATION,
			    ProjectCoreMessages.makefileGenerator_location_project);
			marker.setAttribute(IMarker.MESSAGE, NLS
			    .bind(ProjectCoreMessages.makefileGenerator_msg_deviceNotRecognized_withLink, deviceId));

			// The marker message uses the text variant with a link, while the status gets the
			// plain text; the same pairing recurs in the checks below.
			return validationStatus.fail(
			    NLS.bind(ProjectCoreMessages.makefileGenerator_msg_deviceNotRecognized, deviceId));
		}

		// System projects get an extra validation pass. Its status is merged in, and only an ERROR
		// result stops the run; warnings carry on.
		if (ProjectCoreUtils.isSystemProject(project))
		{
			// Check if any system project result in an error state
			SystemProjectValidator systemProjValidator =
			    SystemProjectSettings.retrieveSystemProjectValidator(project);
			if (systemProjValidator != null)
			{
				// The system file's markers were cleared above with the project's: walk it again
				// so that its problems stay reported.
				systemProjValidator.validateSystemFile();
				IStatus systemStatus = systemProjValidator.run();
				validationStatus.add(systemStatus);

				if (validationStatus.getSeverity() == IStatus.ERROR)
				{
					return validationStatus;
				}
			}
		}

		// Count dangling linked buildable files and warn about linked resources using deprecated path variables
		Set<ProductReference> products = settings.getProducts();
		// Compared later with the effective product set; any own reference absent from that set is
		// reported as shadowed.
		Set<ProductReference> ownProducts = settings.getOwnProducts();
		// A one-element array lets the anonymous visitor increment a counter that the enclosing
		// method reads afterwards, since captured locals cannot be reassigned.
		final int[] unresolvedLinkedBuildableFiles = { 0 };
		project.accept(new IResourceVisitor()
		{
			// Called for the project and for each member reached; only linked, non-virtual
			// resources are checked.
			public boolean visit(IResource resource)
			    throws CoreException
			{

				if (resource.isLinked() && (!resource.isVirtual()))
				{
					// For all buildable linked resources, check if they can be resolved to a valid file on the file system (relative path / location URI)
					if (CTIProjectCoreUtils.isBuildableResource(resource))
					{
						// A null location means the link cannot be resolved to a local path, for
						// example when its path variable is undefined, and it counts as dangling.
						// A resolved path counts only if nothing exists there.
						if (resource.getLocation() == null)
						{
							unresolvedLinkedBuildableFiles[0]++;
						}
						else
						{
							// URIUtil.toFile returns null for a URI that is not a local file, and
							// that case is also counted as dangling.
							File resourceAsFile = URIUtil.toFile(resource.getLocationURI());
							if ((resourceAsFile == null) || !resourceAsFile.exists())
							{
								unresolvedLinkedBuildableFiles[0]++;
							}
						}
					}
					// For all linked resources, check if their raw location starts with a deprecated path variable
					String deprecatedVariable, replacementVariable, message;
					// Deprecated path variables come from each resolvable product in the effective
					// set; a reference with no resolved product is skipped.
					for (ProductReference productRef : products)
					{
						IProduct product = productRef.getProduct();
						if (product == null)
							continue;

						for (Map.Entry<String, String> entry : product.getDeprecatedVariableMapping(
						    false).entrySet())
						{
							deprecatedVariable = entry.getKey();
							replacementVariable = entry.getValue();
							// When the product maps the old variable to a new one, the plain
							// message is replaced by one that names the replacement.
							message = NLS.bind(ProjectCoreMessages.makefileGenerator_msg_deprecatedPathVariable,
							    deprecatedVariable);
							if (replacementVariable != null)
							{
								message =
								    NLS.bind(ProjectCoreMessages.makefileGenerator_msg_deprecatedPathVariable_withHelp,
								        deprecatedVariable, replacementVariable);
							}
							// Matched by prefix on the raw, unresolved location, so only links
							// whose path starts with the variable are reported. createMarker drops
							// the duplicate when two products map the same variable.
							if (resource.getRawLocation().toString().startsWith(deprecatedVariable))
							{
								createMarker(resource, IMarker.SEVERITY_WARNING,
								    ProjectCoreMessages.makefileGenerator_location_properties, message);
							}
						}
					}
				}
				// Descend into everything but files
				return resource.getType() != IResource.FILE;
			}
		});

		// Produces one summary warning carrying the count; three missing linked sources, for
		// example, give a single marker with 3 rather than three markers.
		if (unresolvedLinkedBuildableFiles[0] > 0)
		{
			createMarker(project, IMarker.SEVERITY_WARNING,
			    ProjectCoreMessages.makefileGenerator_location_project, NLS.bind(
			        ProjectCoreMessages.makefileGenerator_msg_danglingLinks, unresolvedLinkedBuildableFiles[0]));
		}

		// Check if the configuration is pointing to an existing codegen tool
		ISAFamily isa = ProjectCoreUtils.getISAFamily(configuration);
		// The discovery manager returns the version to build with, which may differ from the
		// requested one; null means no usable tool was found for this ISA.
		Version codegenVersion = ProjectCoreUtils.getCodegenVersion(configuration, false);
		Version supportedCodegenVersion = CodegenToolDiscoveryManager.INSTANCE.findSupportedCodegenToolVersion(isa,
		    codegenVersion);
		CodegenToolDescriptor codegen;

		// Read once before the chain below; a null policy behaves like FLEXIBLE because only
		// STRICT is tested.
		RuleBasedValidationPolicy compilerVersionValidationPolicy =
		    ProjectValidator.getCompilerVersionValidationPolicy(project);

		// Exactly one branch of this chain runs, in priority order: no tool, tool folder gone,
		// device unsupported, exact version required under STRICT, substitute tool lacking the
		// build settings, then the two mismatch warnings. The first five fail and return; the last
		// two only warn.
		if (supportedCodegenVersion == null)
		{
			// The configuration is pointing to a codegen tool but no codegen tool was found on the system
			// Create a TI Studio problem marker to warn the user
			IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
			marker.setAttribute(IMarker.LOCATION,
			    ProjectCoreMessages.makefileGenerator_location_properties);
			marker.setAttribute(IMarker.MESSAGE, NLS
			    .bind(ProjectCoreMessages.makefileGenerator_msg_versionNotSupported_withLink, codegenVersion,
			        isa));
			return validationStatus.fail(NLS
			    .bind(ProjectCoreMessages.makefileGenerator_msg_versionNotSupported, codegenVersion, isa));
		}
		else if ((codegen = CodegenToolDiscoveryManager.INSTANCE.getCodegenTool(isa,
		    supportedCodegenVersion)) != null && !codegen.getLocation().toFile().isDirectory())
		{
			/* The codegen tool was deleted from the filesystem */
			// Create a TI Studio problem marker to warn the user
			IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
			// codegen is assigned in the condition of this branch, which is evaluated whenever
			// discovery returned a version; the hex check further down relies on that assignment.
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
			marker.setAttribute(IMarker.LOCATION,
			    ProjectCoreMessages.makefileGenerator_location_properties);
			marker.setAttribute(IMarker.MESSAGE,
			    NLS.bind(ProjectCoreMessages.makefileGenerator_msg_toolDeleted,
			        new Object[] { codegenVersion, isa, codegen.getLocation() }));
			return validationStatus.fail(NLS.bind(
			    ProjectCoreMessages.makefileGenerator_msg_toolDeleted,
			    new Object[] { codegenVersion, isa, codegen.getLocation() }));
		}
		else if (device != null && !device.isSupportedBy(supportedCodegenVersion))
		{
			// The device is not supported by the available codegen tool
			// Create a TI Studio problem marker to warn the user
			IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
			// Applies only when a device was resolved, and tests the version actually found rather
			// than the requested one.
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
			marker.setAttribute(IMarker.LOCATION,
			    ProjectCoreMessages.makefileGenerator_location_properties);
			marker.setAttribute(IMarker.MESSAGE, NLS.bind(
			    ProjectCoreMessages.makefileGenerator_msg_incompatibleCodegenTool_withLink, supportedCodegenVersion));
			return validationStatus.fail(NLS.bind(
			    ProjectCoreMessages.makefileGenerator_msg_incompatibleCodegenTool, supportedCodegenVersion));
		}
		else if (!supportedCodegenVersion.equals(codegenVersion) &&
		    compilerVersionValidationPolicy == RuleBasedValidationPolicy.STRICT)
		{
			// The exact compiler version is required but not installed
			// Create a TI Studio problem marker to warn the user
			IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
			// Under STRICT, any difference between the requested and found versions is fatal, even
			// one that the FLEXIBLE path would accept.
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
			marker.setAttribute(IMarker.LOCATION,
			    ProjectCoreMessages.makefileGenerator_location_properties);
			marker.setAttribute(IMarker.MESSAGE,
			    NLS.bind(ProjectCoreMessages.makefileGenerator_msg_requiredCompilerNotInstalled_withLink,
			        codegenVersion, isa));
			return validationStatus.fail(NLS.bind(
			    ProjectCoreMessages.makefileGenerator_msg_requiredCompilerNotInstalled, codegenVersion, isa));
		}
		else if (!supportedCodegenVersion.isEquivalentTo(codegenVersion) &&
		    !ProjectCoreUtils.supportsBuildSettings(isa, supportedCodegenVersion, configuration))
		{
			// The substitute codegen tool does not support the configuration's build settings
			// Create a TI Studio problem marker to warn the user
			IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
			// A found version that is not equivalent is accepted only if it supports this
			// configuration's build settings; otherwise it fails with the same not-supported
			// message as the no-tool case.
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
			marker.setAttribute(IMarker.LOCATION,
			    ProjectCoreMessages.makefileGenerator_location_properties);
			marker.setAttribute(IMarker.MESSAGE, NLS
			    .bind(ProjectCoreMessages.makefileGenerator_msg_versionNotSupported_withLink, codegenVersion,
			        isa));
			return validationStatus.fail(NLS.bind(
			    ProjectCoreMessages.makefileGenerator_msg_versionNotSupported, codegenVersion, isa));
		}
		else if (supportedCodegenVersion.isOlderThan(codegenVersion))
		{
			IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
			// The found tool is older than the requested one, for example 5.1.0 found for a 5.2.0
			// request once the earlier branches pass; the build goes on with a warning naming both
			// versions.
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
			marker.setAttribute(IMarker.LOCATION,
			    ProjectCoreMessages.makefileGenerator_location_properties);
			marker.setAttribute(IMarker.MESSAGE, NLS.bind(
			    ProjectCoreMessages.makefileGenerator_msg_versionNotInstalled_withLink, new Object[] {
			        codegenVersion, isa, supportedCodegenVersion }));
		}
		else if (codegenVersion.isOlderThan(supportedCodegenVersion) && !supportedCodegenVersion.isEquivalentTo(codegenVersion))
		{
			IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
			// The found tool is newer and not equivalent; an equivalent newer tool gets no marker.
			// Both warning branches use the same message text.
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
			marker.setAttribute(IMarker.LOCATION,
			    ProjectCoreMessages.makefileGenerator_location_properties);
			marker.setAttribute(IMarker.MESSAGE, NLS.bind(
			    ProjectCoreMessages.makefileGenerator_msg_versionNotInstalled_withLink, new Object[] {
			        codegenVersion, isa, supportedCodegenVersion }));
		}

		// Check if the hex utility is supported by the configuration target codegen tool
		if (codegen != null && !codegen.supportsHexUtility() &&
		    CTIProjectCoreUtils.isToolEnabled(CTIProjectCoreUtils.getHexTool(configuration.getToolChain())))
		{
			// Fails when the found tool cannot run the hex utility but the toolchain has the hex
			// tool enabled; when no tool descriptor was found, codegen is null and this check is
			// skipped.
			IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
			marker.setAttribute(IMarker.LOCATION,
			    ProjectCoreMessages.makefileGenerator_location_properties);
			marker.setAttribute(IMarker.MESSAGE, NLS.bind(
			    ProjectCoreMessages.makefileGenerator_msg_hexUtilityNotSupported, codegenVersion, isa));
			return validationStatus.fail(NLS.bind(
			    ProjectCoreMessages.makefileGenerator_msg_hexUtilityNotSupported, codegenVersion, isa));
		}

		// Every product is checked before any return, so each deleted or mismatched product gets
		// its own marker and status entry in a single pass.
		RuleBasedValidationPolicy productVersionsValidationPolicy =
		    ProjectValidator.getProductVersionsValidationPolicy(project);
		for (ProductReference productRef : products)
		{
			IProduct product = productRef.getProduct();

			// A product whose folder no longer exists is an error under either policy; this is
			// tested first, so a deleted product is not also reported as a version mismatch.
			if (product != null && !product.getLocation().toFile().isDirectory())
			{
				/* Product was deleted from the filesystem */
				IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
				marker.setAttribute(IMarker.LOCATION, project.getName());
				marker.setAttribute(IMarker.MESSAGE, NLS.bind(
				    ProjectCoreMessages.makefileGenerator_msg_productDeleted, new Object[] {
				        productRef.getProductTypeDisplayName(), productRef.version,
				        product.getLocation() }));
				validationStatus.add(ProjectCorePlugin.createStatus(IStatus.ERROR, 0, NLS.bind(
				    ProjectCoreMessages.makefileGenerator_msg_productDeleted, new Object[] {
				        productRef.getProductTypeDisplayName(), productRef.version,
				        product.getLocation() }), null));
			}
			else if (productVersionsValidationPolicy == RuleBasedValidationPolicy.STRICT &&
			    product != null && !product.getVersion().equals(productRef.version))
			{
				// Under STRICT, the installed product's version must equal the referenced version
				// exactly; FLEXIBLE skips this test.
				IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
				marker.setAttribute(IMarker.LOCATION, project.getName());
				marker.setAttribute(IMarker.MESSAGE, NLS.bind(
				    ProjectCoreMessages.makefileGenerator_msg_requiredProductNotInstalled,
				    productRef.getProductTypeDisplayName(), productRef.version));
				validationStatus.add(ProjectCorePlugin.createStatus(IStatus.ERROR, 0,
				    NLS.bind(ProjectCoreMessages.makefileGenerator_msg_requiredProductNotInstalled,
				        productRef.getProductTypeDisplayName(), productRef.version),
				    null));
			}
			else
			{
				// Otherwise, including when the reference has no resolved product, the reference's
				// own error and warning texts are reported. The error is added to the status; the
				// warning is a marker only.
				String error = productRef.getError();
				if (error != null)
				{
					// Report product errors
					IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
					marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
					marker.setAttribute(IMarker.LOCATION, project.getName());
					marker.setAttribute(IMarker.MESSAGE, error);
					validationStatus.add(ProjectCorePlugin.createStatus(IStatus.ERROR, 0, error, null));
				}
				String warning = productRef.getWarning();
				if (warning != null)
				{
					// Report product warnings
					IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
					marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
					marker.setAttribute(IMarker.LOCATION, project.getName());
					marker.setAttribute(IMarker.MESSAGE, warning);
				}
			}
		}

		// Stops here if any product check above added an error; the per-product loop itself never
		// returns.
		if (validationStatus.getSeverity() == IStatus.ERROR)
		{
			return validationStatus;
		}

		// Report own product references that are shadowed in the effective product set
		for (ProductReference prodRef : ownProducts)
		{
			// An own reference that is absent from the effective set is reported as shadowed;
			// membership uses ProductReference equality.
			if (!products.contains(prodRef))
			{
				// Falls back to the raw type id when the type cannot be resolved, so the message
				// still names something.
				String productTypeName = prodRef.typeId;
				IProductType productType = prodRef.getType();
				if (productType != null)
				{
					productTypeName = productType.getName();
				}

				IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
				marker.setAttribute(IMarker.LOCATION, project.getName());
				marker.setAttribute(IMarker.MESSAGE, NLS.bind(
				    ProjectCoreMessages.makefileGenerator_msg_shadowedProductReference,
				    productTypeName, prodRef.version));
			}
		}

		// Check if any referenced required variables are not defined
		Set<String> refereedRequiredVariables = settings.getRequiredVariables();
		// Each name is trimmed, and blanks are skipped. A name passes only if the project's path
		// variable manager defines it and its URI points to an existing directory.
		if (refereedRequiredVariables != null)
		{
			IPathVariableManager varManager = project.getPathVariableManager();
			for (String varName : refereedRequiredVariables)
			{
				if (varName != null)
				{
					if ((varName = varName.trim()).isEmpty())
					{
						continue;
					}
					// Unlike the product loop, the first failing variable adds an error and
					// returns at once, so the remaining variables go unchecked in this run.
					if (!(varManager.isDefined(varName) &&
					    new File(varManager.getURIValue(varName)).isDirectory()))
					{
						IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
						marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
						marker.setAttribute(IMarker.LOCATION, project.getName());
						marker.setAttribute(IMarker.MESSAGE, NLS.bind(
						    ProjectCoreMessages.makefileGenerator_msg_unresolvedRequiredVariable, varName));
						validationStatus.add(ProjectCorePlugin.createStatus(IStatus.ERROR, 0, NLS
						    .bind(ProjectCoreMessages.makefileGenerator_msg_unresolvedRequiredVariable,
						        varName), null));
						return validationStatus;
					}
				}
			}
		}

		// Perform validation of the build tool options (and make definitions)
		validateBuildVariables(configuration);

		// Each resource configuration's tools are checked too, with markers placed on the resource
		// found at its path.
		for (IResourceConfiguration resourceConfig : configuration.getResourceConfigurations())
		{
			validateBuildVariables(resourceConfig);
		}

		// Check if Preproc Options Computation is in Automatic Mode
		ITool compilerTool =
		    ProjectCoreUtils.getTICompilerTool(configuration.getToolChain());

		// A compiler tool that is not in automatic preproc mode only adds a warning; the build is
		// not stopped.
		if (!PreprocOptionApplicabilityCalculator.inAutomaticMode(compilerTool))
		{
			IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
			marker.setAttribute(IMarker.LOCATION,
			    ProjectCoreMessages.makefileGenerator_location_properties);
			marker.setAttribute(IMarker.MESSAGE,
			    ProjectCoreMessages.makefileGenerator_msg_manualPreprocMode);
		}

		// Allow build delegates to perform a deep-analysis of the project
		for (IBuildDelegate buildDelegate : CommonProjectCorePlugin.getDefault().getBuildDelegates())
		{

			// Each registered delegate returns a status that is merged in; all delegates run
			// before the combined severity is checked.
			validationStatus.add(buildDelegate.preBuildValidate(project, configuration));
		}

		if (validationStatus.getSeverity() == IStatus.ERROR)
			return validationStatus;

		// Projects with the sketch nature skip the configuration-level dependency checks and the
		// missing-reference warnings; the open-state and error checks below still apply to them.
		if (!project.hasNature("com.ti.ccstudio.energia.sketchNature")) //$NON-NLS-1$
		{
			// Check the configuration-level project dependencies
			Map<IProject, AConfigurationSettings.ConfigurationReference> referencedConfigurations =
			    CTIProjectCoreUtils.getDependencies(configuration);
			// A null configuration reference is skipped. The run fails at the first referenced
			// project that is missing from the workspace, or that exists but lacks the referenced
			// configuration.
			for (Map.Entry<IProject, AConfigurationSettings.ConfigurationReference> referencedConfiguration : referencedConfigurations.entrySet())
			{
				IProject referencedProject = referencedConfiguration.getKey();
				AConfigurationSettings.ConfigurationReference configurationReference = referencedConfiguration.getValue();
				if (configurationReference == null)
					continue;
				if (!referencedProject.exists())
				{
					// The referenced project wasn't found or loaded-up in the Eclipse workspace
					IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
					marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
					marker.setAttribute(IMarker.LOCATION, project.getName());
					marker
					    .setAttribute(IMarker.MESSAGE, NLS.bind(
					        ProjectCoreMessages.makefileGenerator_msg_referencedProjectNotFound,
					        referencedProject.getName(), project.getName()));
					return validationStatus.fail(NLS.bind(
					    ProjectCoreMessages.makefileGenerator_msg_referencedProjectNotFound,
					    referencedProject.getName(), project.getName()));
				}
				else
				{
					if (configurationReference.unresolvedReference != null)
					{
						// The referenced project exists but the specific configuration cannot be found
						IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
						marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
						marker.setAttribute(IMarker.LOCATION, project.getName());
						marker.setAttribute(IMarker.MESSAGE, NLS.bind(
						    ProjectCoreMessages.makefileGenerator_msg_unresolvedReference,
						    configurationReference.unresolvedReference, referencedProject.getName()));
						return validationStatus.fail(NLS.bind(
						    ProjectCoreMessages.makefileGenerator_msg_unresolvedReference,
						    configurationReference.unresolvedReference, referencedProject.getName()));
					}
				}
			}

			// Plain project references that do not exist only get a warning here, whereas a
			// missing configuration-level dependency above is an error.
			for (IProject referencedProject : project.getReferencedProjects())
			{
				if (!referencedProject.exists())
				{
					// The referenced project wasn't found or loaded-up in the Eclipse workspace
					IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
					marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
					marker.setAttribute(IMarker.LOCATION, project.getName());
					marker
					    .setAttribute(IMarker.MESSAGE, NLS.bind(
					        ProjectCoreMessages.makefileGenerator_msg_referencedProjectNotFound,
					        referencedProject.getName(), project.getName()));
				}
			}
		}

		// Runs for every project, sketches included; references that do not exist are skipped
		// because they were handled above, or are not reported for sketches.
		for (IProject referencedProject : project.getReferencedProjects())
		{
			if (!referencedProject.exists())
				continue;
			else if (!referencedProject.isOpen())
			{
				// The referenced project is not open in the Eclipse workspace
				IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
				marker.setAttribute(IMarker.LOCATION, project.getName());
				marker.setAttribute(IMarker.MESSAGE, NLS.bind(
				    ProjectCoreMessages.makefileGenerator_msg_referencedProjectNotOpen,
				    referencedProject.getName(), project.getName()));
			}
			else if (referencedProject.findMaxProblemSeverity("org.eclipse.cdt.core.problem", true, //$NON-NLS-1$
			    IResource.DEPTH_INFINITE) >= IMarker.SEVERITY_ERROR ||
			    referencedProject.findMaxProblemSeverity(
			        "com.ti.common.project.core.problemmarker", true, IResource.DEPTH_INFINITE) >= IMarker.SEVERITY_ERROR) //$NON-NLS-1$
			{
				// The referenced project is carrying problem markers of type ERROR
				IMarker marker = project.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
				// Fails when a referenced project holds an error marker of the CDT problem type or
				// this plugin's problem type, searched with subtypes through all its members; a
				// closed referenced project only gets the warning above.
				marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
				marker.setAttribute(IMarker.LOCATION, project.getName());
				marker.setAttribute(IMarker.MESSAGE,
				    NLS.bind(ProjectCoreMessages.makefileGenerator_msg_errorsInReferencedProject,
				        referencedProject.getName()));
				return validationStatus.fail(NLS.bind(
				    ProjectCoreMessages.makefileGenerator_msg_errorsInReferencedProject,
				    referencedProject.getName()));
			}
		}

		// Reaching this point means no error caused an early return, so the status has a severity
		// below ERROR, though warning markers may have been created.
		return validationStatus;
	}

	/**
	 * Validate common build tool-agnostic options for the specified configuration.
	 *
	 */
	private void validateBuildVariables(IConfiguration configuration)
	    throws CoreException
	{
		// Checks the configuration's tools, placing any markers on the project itself.
		validateBuildVariables(configuration.getTools(), project);
	}

	/**
	 * Validate common build tool-agnostic options for the specified resource configuration.
	 *
	 */
	private void validateBuildVariables(IResourceConfiguration resourceConfig)
	    throws CoreException
	{
		// findMember resolves the resource configuration's path within the project, and markers
		// for its options go on that resource.
		validateBuildVariables(resourceConfig.getTools(), project.findMember(
		    resourceConfig.getPath()));
	}

	/**
	 * Validate common build tool-agnostic options for the specified configuration/resource configuration.
	 *
	 */
	private void validateBuildVariables(ITool[] tools, IResource resource)
	    throws CoreException
	{
		// The compiler and linker tools always come from the top-level configuration's toolchain,
		// even when the tools being checked belong to a resource configuration; the identity
		// comparisons below use these instances.
		ITool compilerTool =
		    CTIProjectCoreUtils.getCompilerTool(
		        this.configuration.getToolChain());
		ITool linkerTool =
		    CTIProjectCoreUtils.getLinkerTool(
		        this.configuration.getToolChain());
		for (ITool tool : tools)
		{
			IOption options[] = tool.getOptions();
			for (IOption opt : options)
			{
				// Only options whose holder is this tool are checked; options held elsewhere are
				// skipped.
				if (opt.getOptionHolder() != tool)
					continue;
				IOptionContextData ocd = opt.getOptionContextData(tool);
				// Types other than string, enumerated and string list leave this array empty, so
				// boolean and other options are never checked.
				String values[] = new String[0];
				try
				{
					// Check if the options are using any deprecated build variable
					switch (opt.getBasicValueType())
					{
					case IOption.ENUMERATED:
					case IOption.STRING:
						// these types use the basic string option
						values = new String[] { opt.getStringValue() };
						break;
					case IOption.STRING_LIST:
						values = opt.getBasicStringListValue();
						break;
					}
					for (String resolved: values)
					{
						// Quotes are removed before testing, and an empty value is skipped, so a
						// blank option produces no marker.
						resolved = CTIProjectCoreUtils.unquote(resolved);
						if (resolved.length() == 0)
							continue;
						// Consider COMPILER_FLAGS impact on the dependency graph
						if (tool != compilerTool &&
						    (resolved.contains(CTIProjectCoreUtils.createMacroRef(
						        "COMPILER_FLAGS")) || //$NON-NLS-1$
						        resolved.contains(CTIProjectCoreUtils.createMacroRef(
						            "COMPILER_FLAGS__C")) || //$NON-NLS-1$
						        resolved.contains(CTIProjectCoreUtils.createMacroRef(
						            "COMPILER_FLAGS__CPP"))) && //$NON-NLS-1$
						    compilerTool != null && compilerTool.needsRebuild())
						{

							// A tool other than the compiler whose option refers to
							// COMPILER_FLAGS, COMPILER_FLAGS__C or COMPILER_FLAGS__CPP is marked
							// for rebuild whenever the compiler needs one, because its command
							// line depends on the compiler options.
							tool.setRebuildState(true);

						}
						// Consider LINKER_FLAGS impact on the dependency graph
						if (tool != linkerTool &&
						    resolved.contains(CTIProjectCoreUtils.createMacroRef(
						        "LINKER_FLAGS"))) //$NON-NLS-1$
						{
							// In the same way, a non-linker option using LINKER_FLAGS makes that
							// tool rebuild when the linker needs a rebuild; no linker tool means
							// no such marking.
							if (linkerTool != null && linkerTool.needsRebuild())
							{
								tool.setRebuildState(true);
							}

						}
						// Check if the options contain a deprecated build variable
						String deprecatedVar, replacementVar, message;
						// Products are read from the configuration for each value, and markers go
						// on the resource being checked, deduplicated by createMarker.
						for (ProductReference productRef : CTIProjectCoreUtils.getProducts(
						    this.configuration))
						{

							IProduct product = productRef.getProduct();
							if (product == null)
								continue;

							for (Map.Entry<String, String> entry : product.getDeprecatedVariableMapping(
							    true).entrySet())
							{
								deprecatedVar = entry.getKey();
								replacementVar = entry.getValue();
								message = NLS.bind(ProjectCoreMessages.makefileGenerator_msg_deprecatedBuildVariable,
								    deprecatedVar);
								if (replacementVar != null)
								{
									message =
									    NLS.bind(ProjectCoreMessages.makefileGenerator_msg_deprecatedBuildVariable_withHelp,
									        deprecatedVar, replacementVar);
								}
								// Only a value that starts with the deprecated macro reference is
								// reported; a value with the variable after other text gets no
								// warning.
								if (resolved.startsWith(CTIProjectCoreUtils.createMacroRef(deprecatedVar)))
								{
									createMarker(resource, IMarker.SEVERITY_WARNING,
									    ProjectCoreMessages.makefileGenerator_location_properties, message);
								}
							}
						}

						// Check for any syntax errors
						try
						{
							// Resolved in the option's context with a space as the list delimiter;
							// a resolution failure raises BuildMacroException, handled below.
							resolved = ManagedBuildManager.getBuildMacroProvider().resolveValue(resolved,
							    null, " ", //$NON-NLS-1$
							    IBuildMacroProvider.CONTEXT_OPTION, ocd);
						}
						catch (BuildMacroException e)
						{
							// The failure names the macro that could not be resolved. It is
							// reported unless the MBS supplier defines that name for the file
							// context, whose macros take values per built file.
							CdtVariableStatus cvs = (CdtVariableStatus) e.getStatus();
							String refMacroName = cvs.getReferencedMacroName();
							Set<String> macroNames =
							    new HashSet<String>(Arrays.asList(MbsMacroSupplier.getInstance().getMacroNames(IBuildMacroProvider.CONTEXT_FILE)));
							if (!macroNames.contains(refMacroName))
								createMarker(resource, IMarker.SEVERITY_WARNING,
								    ProjectCoreMessages.makefileGenerator_location_properties,
								    NLS.bind(ProjectCoreMessages.makefileGenerator_msg_unresolvedBuildVariable,
								        refMacroName));
						}
					}
				}
				catch (BuildException e)
				{
					// A BuildException while reading an option's value is logged, and only that
					// option is skipped; the remaining options and tools are still checked.
					ProjectCorePlugin.log(e);
				}
			}
		}
	}

	/**
	 * Creates a marker only if the resource itself does not already carry one of this type with
	 * the same severity, location and message, so repeated findings across tools, products or
	 * visits leave a single marker.
	 */
	private void createMarker(final IResource resource, int severity, String location, String message)
	    throws CoreException
	{
		boolean isRedundant = false;
		IMarker[] markers = resource.findMarkers("com.ti.common.project.core.problemmarker", true, //$NON-NLS-1$
		    IResource.DEPTH_ZERO);
		if (markers != null)
		{
			for (IMarker m : markers)
			{
				// A marker lacking an attribute gets the default -1 or null, which never equals
				// the requested value, so it does not count as a duplicate.
				if (severity == m.getAttribute(IMarker.SEVERITY, -1) &&
				    location.equals(m.getAttribute(IMarker.LOCATION, null)) &&
				    message.equals(m.getAttribute(IMarker.MESSAGE, null)))
				{
					isRedundant = true;
					break;
				}
			}
		}
		if (!isRedundant)
		{
			IMarker m = resource.createMarker("com.ti.common.project.core.problemmarker"); //$NON-NLS-1$
			m.setAttribute(IMarker.SEVERITY, severity);
			m.setAttribute(IMarker.LOCATION, location);
			m.setAttribute(IMarker.MESSAGE, message);
		}
	}

	/**
	 * Defaults to WARNING when the project stores no value; an unrecognized stored string yields
	 * null.
	 */
	public static ConditionBasedValidationPolicy getCCSVersionValidationPolicy(IProject project)
	{
		return ProjectValidator.getConditionBasedValidationPolicy(ProjectValidator.PREF__CCS_VERSION_VALIDATION_POLICY,
		    ConditionBasedValidationPolicy.WARNING, project);
	}

	/**
	 * Passing null removes the stored key, so the default applies again.
	 */
	public static void setCCSVersionValidationPolicy(ConditionBasedValidationPolicy policy,
	    IProject project)
	{
		ProjectValidator.setConditionBasedValidationPolicy(ProjectValidator.PREF__CCS_VERSION_VALIDATION_POLICY,
		    policy, project);
	}

	/**
	 * Defaults to FLEXIBLE; the product versions policy below works the same way under its own
	 * key.
	 */
	public static RuleBasedValidationPolicy getCompilerVersionValidationPolicy(IProject project)
	{
		return ProjectValidator.getRuleBasedValidationPolicy(ProjectValidator.PREF__COMPILER_VERSION_VALIDATION_POLICY,
		    RuleBasedValidationPolicy.FLEXIBLE, project);
	}

	public static void setCompilerVersionValidationPolicy(RuleBasedValidationPolicy policy,
	    IProject project)
	{
		ProjectValidator.setRuleBasedValidationPolicy(ProjectValidator.PREF__COMPILER_VERSION_VALIDATION_POLICY,
		    policy, project);
	}

	public static RuleBasedValidationPolicy getProductVersionsValidationPolicy(IProject project)
	{
		return ProjectValidator.getRuleBasedValidationPolicy(ProjectValidator.PREF__PRODUCT_VERSIONS_VALIDATION_POLICY,
		    RuleBasedValidationPolicy.FLEXIBLE, project);
	}

	public static void setProductVersionsValidationPolicy(RuleBasedValidationPolicy policy,
	    IProject project)
	{
		ProjectValidator.setRuleBasedValidationPolicy(ProjectValidator.PREF__PRODUCT_VERSIONS_VALIDATION_POLICY,
		    policy, project);
	}

	/**
	 * Reads from this plugin's project-scope node. The default is passed in string form, so a
	 * missing key and a stored key go through the same fromString parsing.
	 */
	private static ConditionBasedValidationPolicy getConditionBasedValidationPolicy(String key,
	    ConditionBasedValidationPolicy defaultPolicy, IProject project)
	{
		IEclipsePreferences projectPrefs =
		    new ProjectScope(project).getNode("com.ti.ccstudio.project.core"); //$NON-NLS-1$
		return ConditionBasedValidationPolicy.fromString(projectPrefs.get(
		    key, (defaultPolicy != null) ? defaultPolicy.toString() : null));
	}

	/**
	 * Writes or removes the key, then flushes so the choice persists with the project; a
	 * BackingStoreException is logged rather than thrown to the caller.
	 */
	private static void setConditionBasedValidationPolicy(String key,
	    ConditionBasedValidationPolicy policy, IProject project)
	{
		try
		{
			IEclipsePreferences projectPrefs =
			    new ProjectScope(project).getNode("com.ti.ccstudio.project.core"); //$NON-NLS-1$
			if (policy != null)
			{
				projectPrefs.put(key, policy.toString());
			}
			else
			{
				projectPrefs.remove(key);
			}
			projectPrefs.flush();
		}
		catch (BackingStoreException x)
		{
			ProjectCorePlugin.log(x);
		}
	}

	/**
	 * Works like the condition-based reader but parses with the rule-based enum, so an unknown
	 * stored string again yields null.
	 */
	private static RuleBasedValidationPolicy getRuleBasedValidationPolicy(String key,
	    RuleBasedValidationPolicy defaultPolicy, IProject project)
	{
		IEclipsePreferences projectPrefs =
		    new ProjectScope(project).getNode("com.ti.ccstudio.project.core"); //$NON-NLS-1$
		return RuleBasedValidationPolicy.fromString(projectPrefs.get(
		    key, (defaultPolicy != null) ? defaultPolicy.toString() : null));
	}

	/**
	 * Works like the condition-based writer: null removes the key, the change is flushed, and a
	 * store failure is only logged.
	 */
	private static void setRuleBasedValidationPolicy(String key, RuleBasedValidationPolicy policy,
	    IProject project)
	{
		try
		{
			IEclipsePreferences projectPrefs =
			    new ProjectScope(project).getNode("com.ti.ccstudio.project.core"); //$NON-NLS-1$
			if (policy != null)
			{
				projectPrefs.put(key, policy.toString());
			}
			else
			{
				projectPrefs.remove(key);
			}
			projectPrefs.flush();
		}
		catch (BackingStoreException x)
		{
			ProjectCorePlugin.log(x);
		}
	}
}
