/* Stand-in for the platform plug-in's bundle activator (not available here): what it starts for this plug-in. */
package com.ti.common.project.core.internal;

import com.ti.common.project.core.internal.events.ProjectStateMonitor;

import org.eclipse.cdt.core.CCorePlugin;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Starts the project state monitor, which follows the workspace from then on. The stand-ins' bundle also holds
 * CDT core's stand-in, which (as CDT core starts before the platform plug-in) is started first.
 */
public class CommonProjectCoreActivator implements BundleActivator {

	private final CCorePlugin cdtCore = new CCorePlugin();

	@Override
	public void start(BundleContext context) throws Exception {
		cdtCore.start(context);
		ProjectStateMonitor.INSTANCE.start();
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		cdtCore.stop(context);
	}
}
