/* Stand-in for the platform's default target configuration generator (not available here): only the members this plug-in uses. */
package com.ti.ccstudio.system.setup;

import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

/**
 * Composes default target configurations for boards and devices.
 */
public final class DefaultSystemSetupGenerator {
	/** File extension of target configuration files. */
	public static final String EXTENSION = "ccxml"; //$NON-NLS-1$

	private DefaultSystemSetupGenerator() {
	}

	/**
	 * @return the default target configuration file name of a board or device: the base name of
	 *         its description file (else its name), with characters other than letters, digits,
	 *         '.', '-' and '_' replaced by '_', plus ".ccxml".
	 */
	public static String composeDefaultTargetConfigurationFileName(SetupItem boardOrDevice) {
		String base = boardOrDevice.name;
		if (boardOrDevice.fileName != null) {
			String f = boardOrDevice.fileName.replace('\\', '/');
			base = f.substring(f.lastIndexOf('/') + 1).replaceFirst("\\.[^.]*$", ""); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return String.valueOf(base).replaceAll("[^A-Za-z0-9._-]", "_") + '.' + EXTENSION; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
