package com.ti.ccstudio.project.core.internal.variables;

import com.ti.common.project.core.variables.APathVariableResolver;

/**
 * Common base of the CCS path variable resolvers, holding the names of the
 * variables they serve.
 */
public abstract class BaseCCSPathVariableResolver extends
		    APathVariableResolver
{
	
	// =========================================================================
	// Constants

	/**
	 * The name of the CCS_INSTALL_ROOT variable.
	 */
	public static final String VAR__CCS_INSTALL_ROOT = "CCS_INSTALL_ROOT";
	
	/**
	 * The name of the CCS_BASE_ROOT variable.
	 */
	public static final String VAR__CCS_BASE_ROOT = "CCS_BASE_ROOT";
	
	/**
	 * The name of the CG_TOOL_ROOT variable.
	 */
	public static final String VAR__CG_TOOL_ROOT = "CG_TOOL_ROOT";

	/**
	 * The name of the EXTERNAL_BUILD_ARTIFACT variable.
	 */
	public static final String VAR__EXTERNAL_BUILD_ARTIFACT = "EXTERNAL_BUILD_ARTIFACT";

	/**
	 * The name prefix of EXPORT_FILE_ variables.
	 */
	public static final String VAR__EXPORT_FILE = "EXPORT_FILE_";

	/**
	 * The name prefix of IMPORT_FILE_ variables.
	 */
	public static final String VAR__IMPORT_FILE = "IMPORT_FILE_";
}
