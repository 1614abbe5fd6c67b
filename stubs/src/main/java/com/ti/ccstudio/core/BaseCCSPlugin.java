/* Stand-in for the platform's plug-in activator base (not available here): only the members this plug-in uses. */
package com.ti.ccstudio.core;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Base of the plug-in activators. {@link #start} and {@link #stop} call the hooks subclasses
 * override, and the status and log helpers tag everything with the bundle's symbolic name.
 */
public abstract class BaseCCSPlugin extends Plugin {

	/** Registers the subclass' singleton instance; called first thing in {@link #start}. */
	protected abstract void singletonInit();

	/** Clears the subclass' singleton instance; called last thing in {@link #stop}. */
	protected abstract void singletonDispose();

	/** Start-up work of the subclass, after the singleton is registered. */
	protected void doStart(BundleContext context) throws Exception {
	}

	/** Shut-down work of the subclass, before the singleton is cleared. */
	protected void doStop(BundleContext context) throws Exception {
	}

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		singletonInit();
		doStart(context);
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		try {
			doStop(context);
		} finally {
			singletonDispose();
			super.stop(context);
		}
	}

	/** @return the plug-in ID used in statuses: the bundle's symbolic name, or the class name outside OSGi. */
	protected String getPluginId() {
		Bundle bundle = getBundle();
		return (bundle != null) ? bundle.getSymbolicName() : getClass().getName();
	}

	/** Creates a status of this plug-in. */
	protected IStatus doCreateStatus(int severity, int code, String msg, Throwable exception) {
		return new Status(severity, getPluginId(), code, msg != null ? msg : "", exception); //$NON-NLS-1$
	}

	/** Writes the status to the plug-in's log (standard error when not running in OSGi). */
	protected void doLog(IStatus status) {
		if (getBundle() != null) {
			getLog().log(status);
		} else {
			System.err.println(status);
			if (status.getException() != null) {
				status.getException().printStackTrace();
			}
		}
	}

	/** Logs the exception as an error. */
	protected void doLog(Throwable exception) {
		doLog(null, exception);
	}

	/** Logs the message and exception as an error; the exception's message stands in for a missing message. */
	protected void doLog(String message, Throwable exception) {
		if (message == null && exception != null) {
			message = exception.getMessage() != null ? exception.getMessage() : exception.getClass().getName();
		}
		doLog(doCreateStatus(IStatus.ERROR, 0, message, exception));
	}
}
