package com.ti.ccstudio.devicemodel;

/**
 * Device property constants.
 */
public abstract class ADeviceProperties
{

    /** A string used to match the device(s) to parts in the setup file. */
    public static final String PROP__FILTER_STRING = "FilterString";

    /** The connection (name) that will be set by default. */
    public static final String PROP__CONNECTION = "DefaultConnection";

    /** Default build options for a device. */
    public static final String PROP__PROJECT_OPTIONS = "ProjectOptions";

    /** Default heap size for a device. */
    public static final String PROP__HEAP_DEFAULT_SIZE = "HeapDefaultSize";

    /** Default stack size for a device. */
    public static final String PROP__STACK_DEFAULT_SIZE = "StackDefaultSize";

    /** Default printf support type for a device. */
    public static final String PROP__PRINTF_DEFAULT_SUPPORT = "PrintfDefault_support";

    /** If hardware multiplier is available. */
    public static final String PROP__HW_MPY = "hw_mpy";

    /** The family (name) of the CPU. */
    public static final String PROP__CPU_FAMILY = "cpu_family";

    /** Default access management options. */
    public static final String PROP__ACCESS_MANAGEMENT = "AccessManagementOptions";

    /** Flag to enable access management. */
    public static final String PROP__MAKE_DEVICE_SECURE = "Make Device Secure";

}
