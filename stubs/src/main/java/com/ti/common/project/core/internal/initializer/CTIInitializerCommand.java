/* Stand-in for the platform plug-in's CTIInitializerCommand (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.initializer;

import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.ProductReference;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Reads and writes the common arguments of the project and configuration initializers in an argument map. */
public class CTIInitializerCommand {

	private static final String ARG__OUTPUT_TYPE = "OUTPUT_TYPE"; //$NON-NLS-1$
	private static final String ARG__DEVICE_FAMILY = "DEVICE_FAMILY"; //$NON-NLS-1$
	private static final String ARG__DEVICE_VARIANT = "DEVICE_VARIANT"; //$NON-NLS-1$
	private static final String ARG__DEVICE_ID = "DEVICE_ID"; //$NON-NLS-1$
	private static final String ARG__DEVICE_PART_NUMBER = "DEVICE_PART_NUMBER"; //$NON-NLS-1$
	private static final String ARG__IS_REAL_DEVICE = "IS_REAL_DEVICE"; //$NON-NLS-1$
	private static final String ARG__ENDIANNESS = "ENDIANNESS"; //$NON-NLS-1$
	private static final String ARG__TOOL_VERSION = "TOOL_VERSION"; //$NON-NLS-1$
	private static final String ARG__OUTPUT_FORMAT = "OUTPUT_FORMAT"; //$NON-NLS-1$
	private static final String ARG__PRODUCTS = "PRODUCTS"; //$NON-NLS-1$
	private static final String ARG__APPEND_SETTINGS = "APPEND_SETTINGS"; //$NON-NLS-1$
	private static final String ARG__REINITIALIZE_SETTINGS = "REINITIALIZE_SETTINGS"; //$NON-NLS-1$

	protected CTIInitializerCommand() {
	}

	public static Map<String, Object> createArguments(OutputTypeReference outputType,
			ICommonTypes.DeviceFamily deviceFamily, ICommonTypes.DeviceVariant deviceVariant, String deviceId,
			String devicePartNumber, boolean isRealDevice, ICommonTypes.Endianness endianness, Version toolVersion,
			ICommonTypes.OutputFormat outputFormat) {
		Map<String, Object> args = new HashMap<String, Object>();
		setOutputType(outputType, args);
		setDeviceFamily(deviceFamily, args);
		setDeviceVariant(deviceVariant, args);
		setDeviceId(deviceId, args);
		setDevicePartNumber(devicePartNumber, args);
		setIsRealDevice(isRealDevice, args);
		setEndianness(endianness, args);
		setToolVersion(toolVersion, args);
		setOutputFormat(outputFormat, args);
		return args;
	}

	public static OutputTypeReference getOutputType(Map<String, ?> args) {
		return (OutputTypeReference) args.get(ARG__OUTPUT_TYPE);
	}

	public static void setOutputType(OutputTypeReference outputType, Map<String, Object> args) {
		args.put(ARG__OUTPUT_TYPE, outputType);
	}

	public static ICommonTypes.DeviceFamily getDeviceFamily(Map<String, ?> args) {
		return (ICommonTypes.DeviceFamily) args.get(ARG__DEVICE_FAMILY);
	}

	public static void setDeviceFamily(ICommonTypes.DeviceFamily deviceFamily, Map<String, Object> args) {
		args.put(ARG__DEVICE_FAMILY, deviceFamily);
	}

	public static ICommonTypes.DeviceVariant getDeviceVariant(Map<String, ?> args) {
		return (ICommonTypes.DeviceVariant) args.get(ARG__DEVICE_VARIANT);
	}

	public static void setDeviceVariant(ICommonTypes.DeviceVariant deviceVariant, Map<String, Object> args) {
		args.put(ARG__DEVICE_VARIANT, deviceVariant);
	}

	public static String getDeviceId(Map<String, ?> args) {
		return (String) args.get(ARG__DEVICE_ID);
	}

	public static void setDeviceId(String deviceId, Map<String, Object> args) {
		args.put(ARG__DEVICE_ID, deviceId);
	}

	public static String getDevicePartNumber(Map<String, ?> args) {
		return (String) args.get(ARG__DEVICE_PART_NUMBER);
	}

	public static void setDevicePartNumber(String partNumber, Map<String, Object> args) {
		args.put(ARG__DEVICE_PART_NUMBER, partNumber);
	}

	public static boolean isRealDevice(Map<String, ?> args) {
		return Boolean.TRUE.equals(args.get(ARG__IS_REAL_DEVICE));
	}

	public static void setIsRealDevice(boolean isRealDevice, Map<String, Object> args) {
		args.put(ARG__IS_REAL_DEVICE, Boolean.valueOf(isRealDevice));
	}

	public static ICommonTypes.Endianness getEndianness(Map<String, ?> args) {
		return (ICommonTypes.Endianness) args.get(ARG__ENDIANNESS);
	}

	public static void setEndianness(ICommonTypes.Endianness endianness, Map<String, Object> args) {
		args.put(ARG__ENDIANNESS, endianness);
	}

	public static Version getToolVersion(Map<String, ?> args) {
		return (Version) args.get(ARG__TOOL_VERSION);
	}

	public static void setToolVersion(Version toolVersion, Map<String, Object> args) {
		args.put(ARG__TOOL_VERSION, toolVersion);
	}

	public static ICommonTypes.OutputFormat getOutputFormat(Map<String, ?> args) {
		return (ICommonTypes.OutputFormat) args.get(ARG__OUTPUT_FORMAT);
	}

	public static void setOutputFormat(ICommonTypes.OutputFormat outputFormat, Map<String, Object> args) {
		args.put(ARG__OUTPUT_FORMAT, outputFormat);
	}

	@SuppressWarnings("unchecked")
	public static Set<ProductReference> getProducts(Map<String, ?> args) {
		return (Set<ProductReference>) args.get(ARG__PRODUCTS);
	}

	public static void setProducts(Set<ProductReference> products, Map<String, Object> args) {
		args.put(ARG__PRODUCTS, products);
	}

	public static void setAppendSettings(boolean appendSettings, Map<String, Object> args) {
		args.put(ARG__APPEND_SETTINGS, Boolean.valueOf(appendSettings));
	}

	/** @return whether existing settings are dropped and initialized anew */
	public static boolean getReinitializeSettings(Map<String, ?> args) {
		return Boolean.TRUE.equals(args.get(ARG__REINITIALIZE_SETTINGS));
	}

	public static void setReinitializeSettings(boolean reinitializeSettings, Map<String, Object> args) {
		args.put(ARG__REINITIALIZE_SETTINGS, Boolean.valueOf(reinitializeSettings));
	}
}
