package com.ti.ccstudio.project.core.internal;

import com.ti.common.core.internal.BaseTITracing;

import org.eclipse.core.runtime.Platform;

/**
 * Uses {@link Platform#getDebugOption(String)} to set flags
 * based on the "generic" components in this support code.
 */
public abstract class ProjectCoreTracing extends BaseTITracing {
	/** The prefix for options related to the whole project core plugin */
	private static final String OPT_PREFIX = ProjectCorePlugin.PLUGIN_ID;
	
	////////////////////////////////////////////////////////////////////////////////////////
	// Specialized options related to specific aspects of the project core support code
	////////////////////////////////////////////////////////////////////////////////////////
	
	private static final String OPT__INIT_DEVICE_MODEL = OPT_PREFIX + "/init/deviceModel"; //$NON-NLS-1$
	/**
	 * Keys take the form of the plug-in ID followed by a slash path, which is the form
	 * Platform.getDebugOption looks up.
	 */
	private static final String OPT__INIT_BUILD_MODEL  = OPT_PREFIX + "/init/buildModel"; //$NON-NLS-1$
	/**
	 * Each flag is read once, when the class initializes, so debug options changed later are not
	 * seen. A missing option parses as false, which leaves tracing off.
	 */
	private static final String OPT__LANGUAGE_SETTINGS = OPT_PREFIX + "/languageSettings"; //$NON-NLS-1$
	private static final String OPT__ADVICE_TOOL_CALLS = OPT_PREFIX + "/adviceToolCalls"; //$NON-NLS-1$
	private static final String OPT__SYSCONFIG_TOOL_CALLS = OPT_PREFIX + "/sysconfigToolCalls"; //$NON-NLS-1$
	
	/** Be verbose about device model initialization */
	public static final boolean TRACE__INIT_DEVICE_MODEL = Boolean.parseBoolean(Platform.getDebugOption(OPT__INIT_DEVICE_MODEL));

	/** Be verbose about initializing the build definitions model */
	public static final boolean TRACE__INIT_BUILD_MODEL = Boolean.parseBoolean(Platform.getDebugOption(OPT__INIT_BUILD_MODEL));
	
	/** Be verbose about language settings provider activities */
	public static final boolean TRACE__LANGUAGE_SETTINGS = Boolean.parseBoolean(Platform.getDebugOption(OPT__LANGUAGE_SETTINGS));

	/** Be verbose about advice tool calls */
	public static final boolean TRACE__ADVICE_TOOL_CALLS = Boolean.parseBoolean(Platform.getDebugOption(OPT__ADVICE_TOOL_CALLS));
	
   /** Be verbose about sysconfig tool calls */
   public static final boolean TRACE__SYSCONFIG_TOOL_CALLS = Boolean.parseBoolean(Platform.getDebugOption(OPT__SYSCONFIG_TOOL_CALLS));
}
