/*
 * Builds and reads the argument map that drives CCS project initialization, adding device,
 * connection, tool and project-setting entries on top of the keys handled by
 * CTIInitializerCommand. The two createArguments overloads fill a fresh HashMap, and the longer
 * one delegates to the shorter before adding products and paths. Every other member is a static
 * get/set pair over one private string key, so a value stored by one caller is read back by
 * another through a cast. A value of the wrong type under a key therefore fails only when it is
 * read, with a ClassCastException.
 */
package com.ti.ccstudio.project.core.internal.initializer;

import com.ti.ccstudio.devicemodel.Device;
import com.ti.ccstudio.devicemodel.RealDevice;
import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.initializer.CTIInitializerCommand;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.templates.IProjectTemplate;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;

public class CCSInitializerCommand extends CTIInitializerCommand {

    /**
     * These keys are private, so other code can reach these entries only through the accessor
     * pairs below.
     */
    private static final String ARG__DEVICE = "DEVICE"; //$NON-NLS-1$

    private static final String ARG__DEVICE_RANGE = "DEVICE_RANGE"; //$NON-NLS-1$

    private static final String ARG__DEVICE_CORE = "DEVICE_CORE"; //$NON-NLS-1$

    private static final String ARG__CONNECTION = "CONNECTION"; //$NON-NLS-1$

    private static final String ARG__REQUIRED_VARIABLES = "REQUIRED_VARIABLES"; //$NON-NLS-1$

    private static final String ARG__LINKER_COMMAND_FILE = "LINKER_COMMAND_FILE"; //$NON-NLS-1$

    private static final String ARG__RUNTIME_SUPPORT_LIBRARY =
            "RUNTIME_SUPPORT_LIBRARY"; //$NON-NLS-1$

    private static final String ARG__ENABLE_SYSCONFIG_TOOL = "ENABLE_SYSCONFIG_TOOL"; //$NON-NLS-1$

    private static final String ARG__ENABLE_OPTISHARE_TOOL = "ENABLE_OPTISHARE_TOOL"; //$NON-NLS-1$

    private static final String ARG__CUSTOM_POST_BUILD_TOOLS =
            "CUSTOM_POST_BUILD_TOOLS"; //$NON-NLS-1$

    private static final String ARG__LINK_ORDER = "LINK_ORDER"; //$NON-NLS-1$

    private static final String ARG__CREATE_SLAVE_PROJECTS =
            "CREATE_SLAVE_PROJECTS"; //$NON-NLS-1$

    private static final String ARG__IGNORE_DEFAULT_DEVICE_SETTINGS =
            "IGNORE_DEFAULT_DEVICE_SETTINGS"; //$NON-NLS-1$

    private static final String ARG__IGNORE_DEFAULT_CCS_SETTINGS =
            "IGNORE_DEFAULT_CCS_SETTINGS"; //$NON-NLS-1$

    /**
     * With a device, the inherited createArguments derives the ISA family, common device type, id
     * and part number from it. The part number is null for devices that are not real. The Device
     * object itself is then stored as well. Without a device, only the four device-independent
     * values are set, so getDevice on the result returns null.
     */
    public static Map<String, Object> createArguments(
            OutputTypeReference outputType,
            Device device,
            ICommonTypes.Endianness endianness,
            Version codegenToolVersion,
            ICommonTypes.OutputFormat outputFormat) {
        Map<String, Object> args = new HashMap<String, Object>();
        if (device != null) {
            args.putAll(
                    CTIInitializerCommand.createArguments(
                            outputType,
                            device.getISAFamily().toCommonType(),
                            device.toCommonType(),
                            device.getId(),
                            device.isReal() ? ((RealDevice) device).getPartNumber() : null,
                            device.isReal(),
                            endianness,
                            codegenToolVersion,
                            outputFormat));
            // The whole Device is kept beside the derived values because CCSProjectInitializer
            // reads it back through getDevice to set the device id and ISA family.
            CCSInitializerCommand.setDevice(device, args);
        } else {
            CTIInitializerCommand.setOutputType(outputType, args);
            CTIInitializerCommand.setEndianness(endianness, args);
            CTIInitializerCommand.setToolVersion(codegenToolVersion, args);
            CTIInitializerCommand.setOutputFormat(outputFormat, args);
        }
        return args;
    }

    /**
     * Runs the five-argument form first, then adds the products and converts both URIs to IPath
     * through CTIProjectCoreUtils.asPath before storing them.
     */
    public static Map<String, Object> createArguments(
            OutputTypeReference outputType,
            Device device,
            ICommonTypes.Endianness endianness,
            Version codegenToolVersion,
            ICommonTypes.OutputFormat outputFormat,
            Set<ProductReference> products,
            URI linkerCommandFile,
            URI runtimeSupportLibrary) {
        Map<String, Object> args =
                createArguments(
                        outputType, device, endianness, codegenToolVersion, outputFormat);
        // Products stored here are what getEnableSysConfigTool scans when no explicit sysconfig
        // flag has been set.
        CCSInitializerCommand.setProducts(products, args);
        CCSInitializerCommand.setLinkerCommandFile(
                CTIProjectCoreUtils.asPath(linkerCommandFile), args);
        CCSInitializerCommand.setRuntimeSupportLibrary(
                CTIProjectCoreUtils.asPath(runtimeSupportLibrary), args);
        return args;
    }

    /**
     * Returns null when the key is absent. A value that is not a Device throws ClassCastException
     * here.
     */
    public static Device getDevice(Map<String, ?> args) {
        return (Device) args.get(ARG__DEVICE);
    }

    public static void setDevice(Device device, Map<String, Object> args) {
        args.put(ARG__DEVICE, device);
    }

    /**
     * The unchecked cast checks only that the value is a Set. Elements of another type fail later,
     * when they are used.
     */
    @SuppressWarnings("unchecked")
    public static Set<Device> getDeviceRange(Map<String, ?> args) {
        return (Set<Device>) args.get(ARG__DEVICE_RANGE);
    }

    public static void setDeviceRange(Set<Device> deviceRange, Map<String, Object> args) {
        args.put(ARG__DEVICE_RANGE, deviceRange);
    }

    public static SystemSetupReader.Cpu getDeviceCore(Map<String, ?> args) {
        return (SystemSetupReader.Cpu) args.get(ARG__DEVICE_CORE);
    }

    public static void setDeviceCore(SystemSetupReader.Cpu core, Map<String, Object> args) {
        args.put(ARG__DEVICE_CORE, core);
    }

    /**
     * Returns null when unset. CCSProjectInitializer passes the result straight to
     * CCSProjectSettings.setConnection.
     */
    public static SystemSetupWriter.SetupItem getConnection(Map<String, ?> args) {
        return (SystemSetupWriter.SetupItem) args.get(ARG__CONNECTION);
    }

    public static void setConnection(SystemSetupWriter.SetupItem connection, Map<String, Object> args) {
        args.put(ARG__CONNECTION, connection);
    }

    @SuppressWarnings("unchecked")
    public static Set<String> getRequiredVariables(Map<String, ?> args) {
        return (Set<String>) args.get(ARG__REQUIRED_VARIABLES);
    }

    public static void setRequiredVariables(
            Set<String> requiredVariables, Map<String, Object> args) {
        args.put(ARG__REQUIRED_VARIABLES, requiredVariables);
    }

    public static IPath getLinkerCommandFile(Map<String, ?> args) {
        return (IPath) args.get(ARG__LINKER_COMMAND_FILE);
    }

    public static void setLinkerCommandFile(IPath file, Map<String, Object> args) {
        args.put(ARG__LINKER_COMMAND_FILE, file);
    }

    public static IPath getRuntimeSupportLibrary(Map<String, ?> args) {
        return (IPath) args.get(ARG__RUNTIME_SUPPORT_LIBRARY);
    }

    public static void setRuntimeSupportLibrary(IPath library, Map<String, Object> args) {
        args.put(ARG__RUNTIME_SUPPORT_LIBRARY, library);
    }

    /**
     * An explicit Boolean under the key wins, even FALSE. Otherwise the result is TRUE if any
     * product has typeId "sysconfig", and FALSE if none does or no products were set. Example: key
     * absent and products containing sysconfig gives TRUE, while key set to FALSE with the same
     * products gives FALSE. The result is never null.
     */
    public static Boolean getEnableSysConfigTool(Map<String, ?> args) {
        Boolean enable = (Boolean) args.get(ARG__ENABLE_SYSCONFIG_TOOL);
        if (enable != null) {
            return enable;
        }

        /*
         * Search for the "sysconfig" product and use that to enable
         * the sysconfig tool.
         */
        Set<ProductReference> products = getProducts(args);
        if (products != null) {
            for (ProductReference productRef : products) {
                if ("sysconfig".equals(productRef.typeId)) { //$NON-NLS-1$
                    return Boolean.TRUE;
                }
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Passing null stores null, which getEnableSysConfigTool treats like an absent key, so it
     * falls back to the product scan.
     */
    public static void setEnableSysConfigTool(
            Boolean enableSysConfigTool, Map<String, Object> args) {
        args.put(ARG__ENABLE_SYSCONFIG_TOOL, enableSysConfigTool);
    }

    /**
     * Unlike the sysconfig flag, there is no product fallback. An absent or null entry gives
     * FALSE, so the result is never null.
     */
    public static Boolean getEnableOptiShareTool(Map<String, ?> args) {
        Boolean enable = (Boolean) args.get(ARG__ENABLE_OPTISHARE_TOOL);
        if (enable != null) {
            return enable;
        }
        return Boolean.FALSE;
    }

    public static void setEnableOptiShareTool(
            Boolean enableOptiShareTool, Map<String, Object> args) {
        args.put(ARG__ENABLE_OPTISHARE_TOOL, enableOptiShareTool);
    }

    /**
     * Never returns null. An absent key yields Collections.emptySet(), which is immutable, so
     * callers must not add to the returned set.
     */
    @SuppressWarnings("unchecked")
    public static Set<IProjectTemplate.CustomToolData> getCustomPostBuildTools(Map<String, ?> args) {
        Set<IProjectTemplate.CustomToolData> customTools =
                (Set<IProjectTemplate.CustomToolData>) args.get(ARG__CUSTOM_POST_BUILD_TOOLS);
        if (customTools != null) {
            return customTools;
        }
        return Collections.emptySet();
    }

    public static void setCustomPostBuildTools(
            Set<IProjectTemplate.CustomToolData> customTools, Map<String, Object> args) {
        args.put(ARG__CUSTOM_POST_BUILD_TOOLS, customTools);
    }

    @SuppressWarnings("unchecked")
    public static List<String> getLinkOrder(Map<String, ?> args) {
        return (List<String>) args.get(ARG__LINK_ORDER);
    }

    public static void setLinkOrder(List<String> linkOrder, Map<String, Object> args) {
        args.put(ARG__LINK_ORDER, linkOrder);
    }

    @SuppressWarnings("unchecked")
    public static Set<String> getCreateSlaveProjects(Map<String, ?> args) {
        return (Set<String>) args.get(ARG__CREATE_SLAVE_PROJECTS);
    }

    public static void setCreateSlaveProjects(
            Set<String> directiveIDs, Map<String, Object> args) {
        args.put(ARG__CREATE_SLAVE_PROJECTS, directiveIDs);
    }

    /**
     * The flag is stored as a String, not a Boolean. Boolean.parseBoolean gives true only for
     * "true" in any case, and false for null, so an absent key reads as false. A Boolean object
     * put directly under this key would throw ClassCastException.
     */
    public static boolean getIgnoreDefaultDeviceSettings(Map<String, ?> args) {
        return Boolean.parseBoolean((String) args.get(ARG__IGNORE_DEFAULT_DEVICE_SETTINGS));
    }

    /**
     * Stores "true" or "false" as text so that the String cast in the getter succeeds.
     */
    public static void setIgnoreDefaultDeviceSettings(boolean value, Map<String, Object> args) {
        args.put(ARG__IGNORE_DEFAULT_DEVICE_SETTINGS, Boolean.toString(value));
    }

    /**
     * Reads the same way as getIgnoreDefaultDeviceSettings: text "true" in any case gives true,
     * and an absent key gives false.
     */
    public static boolean getIgnoreDefaultCCSSettings(Map<String, ?> args) {
        return Boolean.parseBoolean((String) args.get(ARG__IGNORE_DEFAULT_CCS_SETTINGS));
    }

    public static void setIgnoreDefaultCCSSettings(boolean value, Map<String, Object> args) {
        args.put(ARG__IGNORE_DEFAULT_CCS_SETTINGS, Boolean.toString(value));
    }
}
