/* Stand-in for the platform's headless initialization (not available here): finds the participants in the registry
   and runs them with the command-line arguments, as the host does when it starts headless. */
package com.ti.common.core.internal.headless;

import java.io.FileFilter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;

/**
 * Runs the contributions to the extension point {@value #EXTENSION_POINT} ({@code <participant class="..."/>}).
 * The product discovery path is given as {@code -ccs.productDiscoveryPath <paths separated by ';'>}, or with
 * {@code :replace}, {@code :restore} or {@code :reset} appended to the option; each participant is offered it, then
 * each is run with all arguments.
 */
public final class HeadlessInitialization {

	public static final String EXTENSION_POINT = "com.ti.common.core.headlessInitializationParticipants"; //$NON-NLS-1$
	public static final String ARG__PRODUCT_DISCOVERY_PATH = "-ccs.productDiscoveryPath"; //$NON-NLS-1$

	private HeadlessInitialization() {
	}

	/** @return the highest result code of the participants ({@link IHeadlessInitializationParticipant#EXIT_OK} if none) */
	public static int run(String[] args) throws CoreException {
		List<IHeadlessInitializationParticipant> participants = new ArrayList<IHeadlessInitializationParticipant>();
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			participants.add((IHeadlessInitializationParticipant) e.createExecutableExtension("class")); //$NON-NLS-1$
		}

		Set<IPath> argPath = null;
		boolean replace = false, restore = false, reset = false;
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith(ARG__PRODUCT_DISCOVERY_PATH)) {
				String form = args[i].substring(ARG__PRODUCT_DISCOVERY_PATH.length());
				replace |= form.equals(":replace"); //$NON-NLS-1$
				restore |= form.equals(":restore"); //$NON-NLS-1$
				reset |= form.equals(":reset"); //$NON-NLS-1$
				if (i + 1 < args.length && !args[i + 1].startsWith("-")) { //$NON-NLS-1$
					argPath = new LinkedHashSet<IPath>();
					for (String token : args[++i].split(";")) { //$NON-NLS-1$
						if (!token.isBlank()) {
							argPath.add(Path.fromOSString(token.trim()));
						}
					}
				}
			}
		}

		Set<IPath> productDiscoveryPath = new LinkedHashSet<IPath>();
		Map<IPath, FileFilter> productDiscoveryFilters = new LinkedHashMap<IPath, FileFilter>();
		for (IHeadlessInitializationParticipant p : participants) {
			p.processProductDiscoveryPathArgument(argPath, replace, restore, reset, productDiscoveryPath,
					productDiscoveryFilters);
		}
		int result = IHeadlessInitializationParticipant.EXIT_OK;
		for (IHeadlessInitializationParticipant p : participants) {
			Integer code = p.run(productDiscoveryPath, productDiscoveryFilters, false, null, args);
			if (code != null && code > result) {
				result = code;
			}
		}
		return result;
	}
}
