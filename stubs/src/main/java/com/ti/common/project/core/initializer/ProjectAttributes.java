/* Stand-in for the maker's platform ProjectAttributes (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.initializer;

import com.ti.common.core.ICommonTypes.DeviceFamily;
import com.ti.common.core.ICommonTypes.DeviceVariant;
import com.ti.common.core.ICommonTypes.Endianness;
import com.ti.common.core.ICommonTypes.OutputFormat;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.CommonProjectCorePlugin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;

/**
 * The attributes of a project (or of a project about to be created) that decide which defaults
 * apply to it: output type, device, tool version and so on.
 */
public class ProjectAttributes {

	public final OutputType outputType;
	public final DeviceFamily deviceFamily;
	public final DeviceVariant deviceVariant;
	public final String deviceId;
	public final String devicePartNumber;
	public final boolean isRealDevice;
	public final Endianness endianness;
	public final Version toolVersion;
	/** The tool chain of {@link #toolVersion}, <code>null</code> if there is no tool version (none or {@link Version#ZERO}). */
	public final ToolChain toolChain;
	public final OutputFormat outputFormat;
	/** Never null; starts as a copy of the device properties given to the constructor. */
	public final Map<String, String> deviceProperties = new LinkedHashMap<String, String>();

	public Set<String> createSlaveProjects;
	public boolean ignoreDefaultDeviceSettings;
	public boolean ignoreDefaultCCSSettings;
	public boolean isDeviceUncertain;

	public ProjectAttributes(OutputType outputType, DeviceFamily deviceFamily, DeviceVariant deviceVariant,
			String deviceId, String devicePartNumber, boolean isRealDevice, Endianness endianness,
			Version toolVersion, OutputFormat outputFormat, Map<String, String> deviceProperties) {
		this.outputType = outputType;
		this.deviceFamily = deviceFamily;
		this.deviceVariant = deviceVariant;
		this.deviceId = deviceId;
		this.devicePartNumber = devicePartNumber;
		this.isRealDevice = isRealDevice;
		this.endianness = endianness;
		this.toolVersion = toolVersion;
		this.toolChain = toolVersion == null || toolVersion == Version.ZERO ? null : toolVersion.toolChain;
		this.outputFormat = outputFormat;
		if (deviceProperties != null)
			this.deviceProperties.putAll(deviceProperties);
	}

	/** Builds the attributes of an existing build configuration through the registered interface factory. */
	public static ProjectAttributes createFrom(IConfiguration configuration) {
		return CommonProjectCorePlugin.getDefault().getInterfaceFactory().createProjectAttributes(configuration);
	}

	/** Builds the attributes from initializer command arguments through the registered interface factory. */
	public static ProjectAttributes createFrom(Map<String, ?> args) {
		return CommonProjectCorePlugin.getDefault().getInterfaceFactory().createProjectAttributes(args);
	}
}
