/* Helper for the managed build stand-ins (not part of CDT's API): ids for elements derived from others. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.concurrent.atomic.AtomicInteger;

public final class ManagedIds {
	private static final AtomicInteger counter = new AtomicInteger((int) (System.currentTimeMillis() % 1000000));

	private ManagedIds() {
	}

	/** A fresh id derived from the given one, like CDT's ManagedBuildManager.calculateChildId. */
	public static String childId(String superId) {
		return BuildObject.stripVersion(superId) + "." + counter.incrementAndGet(); //$NON-NLS-1$
	}
}
