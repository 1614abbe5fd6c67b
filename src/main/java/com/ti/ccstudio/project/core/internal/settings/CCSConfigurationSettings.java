package com.ti.ccstudio.project.core.internal.settings;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.project.core.internal.legacy.LegacyProjectSettings;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.settings.AConfigurationSettings;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IProjectType;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.cdt.managedbuilder.core.ManagedBuildManager;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Manage CCS specific configuration settings.
 */
public class CCSConfigurationSettings extends AConfigurationSettings {
	
	// Versioning constants
	public static final Version CCS_MBS_VERSION = Version.parse(String.format("%d.%d.%d",6, 1, 3));
	
	// Settings Option
	private final static String OPT_ID__TAGS = "com.ti.ccstudio.buildDefinitions.core.OPT_TAGS";
	private static final String OPT_ID__CODEGEN_VERSION = "com.ti.ccstudio.buildDefinitions.core.OPT_CODEGEN_VERSION";
	
	// Settings Storage Keys
	private final static String STG__CCS_MBS_VERSION = "CCS_MBS_VERSION";
	private final static String STG__DEVICE_ID = "DEVICE_CONFIGURATION_ID";
	private final static String STG__DEVICE_CORE_ID = "DEVICE_CORE_ID";
	private final static String STG__REQUIRED_VARIABLES = "REQUIRED_VARIABLES";
	
	/** Retrieves the Settings storage key for tool specific flags */
	public static String LEGACY_STG__ADDITIONAL_FLAGS(ITool tool) {
		// Locale.ENGLISH keeps the key independent of the default locale. Using the root
		// superclass name gives derived tools the same key. For example, a root tool named
		// "Linker" gives "ADDITIONAL_FLAGS__LINKER".
		return new StringBuilder("ADDITIONAL_FLAGS__").append(
				ProjectCoreUtils.getRootSuperClass(tool).getName().toUpperCase(Locale.ENGLISH)).toString();
	}
	
	// *********************************************************************************************
	// Constructor
	// *********************************************************************************************
	
	public CCSConfigurationSettings(IConfiguration configuration) {
		super(configuration);
	}

	// *********************************************************************************************
	// Settings Option Access
	// *********************************************************************************************
	
	/** Retrieve the settings storage option */
	public IOption getSettingsOption() {
		// The lookup is by superclass id, so an option inherited by a derived toolchain is still
		// found.
		return configuration.getToolChain().getOptionBySuperClassId(OPT_ID__TAGS);
	}
	
	// *********************************************************************************************
	// Specific Variable Access
	// *********************************************************************************************
	
	/** Tag the configuration with current CCS MBS Version */
	public void tagWithCurrentCCSMBSVersion() {
		set(STG__CCS_MBS_VERSION, CCS_MBS_VERSION.toString());
	}
	
	/** Retrieves the CCS MBS version tag from settings */
	public Version getCCSMBSVersionTag() {
		Version version = Version.parse(get(STG__CCS_MBS_VERSION));
		if(version == null || version == Version.ZERO) {
			// Untagged configurations default to 4.0.0
			version = Version.parse("4.0.0");
		}
		return version;
	}

	/** Sets the device Id */
	public void setDeviceId(String id) {
		set(STG__DEVICE_ID, id);
	}
	
	/** Retrieves the stored device Id */
	public String getDeviceId() {
		String stg_deviceId = get(STG__DEVICE_ID);
		// Only a missing key falls back to the legacy settings; a stored empty string is returned
		// as is.
		if(stg_deviceId == null) {
			// Attempt the legacy lookup
			return LegacyProjectSettings.getDevice(configuration.getOwner().getProject());
		}
		return stg_deviceId;
	}
	
	/** Sets the target core (if device is multicore) */
	public void setDeviceCore(SystemSetupReader.Cpu core) {
		set(STG__DEVICE_CORE_ID, core == null || core == RealDevice.ANY_CORE ? "" : core.getId());
	}
	
	/** Retrieves the stored core (if device is multicore) */
	public SystemSetupReader.Cpu getDeviceCore() {
		String stg_coreId = get(STG__DEVICE_CORE_ID);
		
		// Only a missing key means unset; the empty string stored for no core or any core is still
		// passed on to the lookup below.
		if(stg_coreId == null) {
			// Not set 
			return null;
		}
		
		// The core can only be resolved through the device, including a device id taken from
		// legacy settings.
		Device device = Device.getInstance(getDeviceId());
		if(device != null && device.isReal()) {
			return ((RealDevice)device).findCoreById(stg_coreId);
		} else {
			// Unknown device
			return null;
		}
	}

	@Override
	public OutputTypeReference getOutputType() {
		// Resolve the storage type
		OutputTypeReference outputType = super.getOutputType();
		
		// If invalid look for the old wizard tag
		if(outputType == null) {
			
			// New Style:
			if(get("PROJECT_KIND") != null) {
				// Using the wizard tag
				String projectKind = get("PROJECT_KIND");
				
				// Suffix matching accepts the wizard tag whatever prefix it carries.
				if(projectKind.endsWith("ProjectKind_Executable")) {
					outputType = OutputType.EXECUTABLE.createReference();
				} else if(projectKind.endsWith("ProjectKind_StaticLibrary")) {
					outputType = OutputType.STATIC_LIBRARY.createReference();
				} else if(projectKind.endsWith("ProjectKind_Configuration")) {
					// Unlike the configuration-only override below, this reference is built
					// without a library base.
					outputType = OutputTypeReference.fromString("rtscConfiguration");
				}
				
			// Old Style: 
			} else {
				// Possibly an older project using a TI family tag
				IManagedProject mProject = configuration.getManagedProject();
				if (mProject != null) {
					final IProjectType projectType = mProject.getProjectType();
					if (projectType != null) {
						String projectTypeId = projectType.getId();
						// Only project type ids starting with "com.ti." are inferred. "library"
						// anywhere in the id means a static library, and any other such id means
						// an executable.
						if (projectTypeId.startsWith("com.ti.")) {
							if (projectTypeId.contains("library")) {
								outputType = OutputType.STATIC_LIBRARY.createReference();
							} else {
								outputType = OutputType.EXECUTABLE.createReference();
							}
						}
					}
				}
			}
		}
		
		// Check if the project is configuration only
		if(Boolean.parseBoolean(get("XDC_IS_CONFIGURATION_ONLY"))) {
			// This is a configuration only project (the stored type will be a library)
			outputType = OutputType.fromString("rtscConfiguration").createReference(
					OutputType.STATIC_LIBRARY.createReference());
		}
		
		// Each refinement below wraps the current reference as its base, and only runs when that
		// base is plain EXECUTABLE or STATIC_LIBRARY.
		if(outputType != null) {
			// Check if the type indicates the project is a legacy configuration kind of project
			if(outputType.getReference() == OutputType.EXECUTABLE) {
				// XDC_VERSION is checked first, so it wins over DSPBIOS_VERSION when both are
				// stored.
				if(get("XDC_VERSION") != null) {
					// XDC version specified: RTSC application
					outputType = OutputType.fromString("rtscApplication").createReference(outputType); 
					
				} else if(get("DSPBIOS_VERSION") != null) {
					// Legacy BIOS project
					// Evaluate version
					Version biosVersion = Version.parse(get("DSPBIOS_VERSION"));
					// For example, a stored "5.41" gives bios5Application, while "6.00" or later
					// gives rtscApplication.
					if(biosVersion.isOlderThan(Version.parse("6.00"))) {
						// BIOS 5.X or older
						outputType = OutputType.fromString("bios5Application").createReference(outputType);
					} else {
						// BIOS 6.X or newer
						outputType = OutputType.fromString("rtscApplication").createReference(outputType);
					}
				}
				
			} else if(outputType.getReference() == OutputType.STATIC_LIBRARY) {
				// Check for configuration only library
				if(get("XDC_VERSION") != null) {
					// XDC version specified: RTSC configuration
					outputType = OutputType.fromString("rtscConfiguration").createReference(outputType);
				}
			}
		}
		
		return outputType;
	}

	@Override
	public ICommonTypes.Endianness getEndianness() {
		ICommonTypes.Endianness endianness = super.getEndianness();
		if(endianness == null) {
			// Must be a legacy project
			endianness = LegacyProjectSettings.getEndianness(configuration.getOwner().getProject());
		}
		return endianness;
	}

	@Override
	public ICommonTypes.OutputFormat getOutputFormat() {
		ICommonTypes.OutputFormat outputFormat = super.getOutputFormat();
		if(outputFormat == null) {
			// Must be a legacy project
			if(Boolean.parseBoolean(get("IS_ELF"))) {
				outputFormat = ICommonTypes.OutputFormat.ELF;
			} else {
				outputFormat = ICommonTypes.OutputFormat.COFF;
			}
			
		}
		return outputFormat;
	}

	/** Store the CGTools used version */
	public void setCodegenToolVersion(Version version) {
		IOption optCodegenVersion = configuration.getToolChain().getOptionBySuperClassId(OPT_ID__CODEGEN_VERSION);
		// retrieve the codegeneration version
		if(optCodegenVersion == null) {
			// Toolchains without the codegen version option ignore the call and store nothing.
			return;
		}
		ManagedBuildManager.setOption(configuration, configuration.getToolChain(), optCodegenVersion, version.toString());
		
	}

	/** Retrieve the CGTools used version */
	public Version getCodegenToolVersion() {
		IOption optCodegenVersion = configuration.getToolChain().getOptionBySuperClassId(OPT_ID__CODEGEN_VERSION);
		if(optCodegenVersion == null) {
			// A missing option yields Version.ZERO, never null.
			return Version.ZERO;
		}
		String codegenVersionString = (String)optCodegenVersion.getValue();
		// A whitespace-only value counts as unset.
		if(codegenVersionString == null || codegenVersionString.trim().length() == 0) {
			return Version.ZERO;
		}
		return Version.parse(codegenVersionString);
	}
	
	@Override
	public IPath getLinkerCommandFile() {
		IPath cmdFilePath = null;
		String stg_cmdFile = get("LINKER_COMMAND_FILE");
		// Whether the key exists decides the source. When it is present, the legacy lookup is
		// skipped even if the stored value resolves to nothing.
		if(stg_cmdFile == null) {
			// Must be a legacy project
			cmdFilePath = LegacyProjectSettings.getLinkerCommandFile(configuration.getOwner().getProject());
		} else {
			cmdFilePath = super.getLinkerCommandFile();
		}
		// Callers never receive null; a missing or empty path becomes Path.EMPTY.
		if(cmdFilePath == null || cmdFilePath.isEmpty()) {
			cmdFilePath = Path.EMPTY;
		}
		return cmdFilePath;
	}
	
	@Override
	public IPath getRuntimeSupportLibrary() {
		IPath rtsLibrary = null;
		String stg_rtsLibrary = get("RUNTIME_SUPPORT_LIBRARY");
		if(stg_rtsLibrary == null) {
			// Must be a legacy project
			rtsLibrary = LegacyProjectSettings.getRTSLibrary(configuration.getOwner().getProject());
		} else {
			rtsLibrary = super.getRuntimeSupportLibrary();
		}
		// Callers never receive null; a missing or empty library becomes Path.EMPTY.
		if(rtsLibrary == null || rtsLibrary.isEmpty()) {
			rtsLibrary = Path.EMPTY;
		}
		return rtsLibrary;
	}

	public void setRequiredVariables(Set<String> requiredVariables) {
		StringBuilder sb = new StringBuilder();
		for(String variable : requiredVariables) {
			// Every name is followed by ';', so {A, B} is stored as "A;B;" and an empty set as "".
			sb.append(variable + ';');
		}
		set(STG__REQUIRED_VARIABLES, sb.toString());
	}
	public Set<String> getRequiredVariables() {
		Set<String> requiredVariables =new LinkedHashSet<String>();
		String stg = get(STG__REQUIRED_VARIABLES);
		if(stg == null || stg.isEmpty()) {
			return requiredVariables;
		}
		// String.split drops trailing empty strings, so the stored "A;B;" reads back as A and B.
		// The LinkedHashSet keeps first-seen order and collapses duplicates.
		for(String variable : stg.split(";")) {
			requiredVariables.add(variable);
		}
		return requiredVariables;
	}
}
