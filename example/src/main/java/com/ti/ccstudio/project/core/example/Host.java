package com.ti.ccstudio.project.core.example;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.atomos.Atomos;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * Plays the host IDE's part, and no more: boots Equinox through Apache Felix Atomos with every bundle of the
 * class path (the Eclipse platform, the stand-ins of stubs/ and this plug-in), starts all but the UI ones, and
 * then runs what the command line asks of the plug-in.
 * <p>
 * Usage: {@code Host <workspace folder>}
 */
public class Host {

	/** One framework per JVM: the platform keeps static state. */
	private static Framework framework;

	/**
	 * Boots the framework once, with its workspace (instance area) in the given folder, and starts every bundle
	 * but fragments and the UI ones.
	 */
	public static synchronized Framework boot(File workspace) throws BundleException {
		if (framework != null) {
			return framework;
		}
		Map<String, String> props = new HashMap<>();
		props.put(Constants.FRAMEWORK_STORAGE, new File(workspace, ".metadata/.osgi").getAbsolutePath());
		props.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
		props.put("osgi.instance.area", workspace.getAbsoluteFile().toURI().toString());
		// Atomos would start the class path's bundles itself, in id order; they are started below instead
		props.put("atomos.content.start", "false");
		framework = Atomos.newAtomos().newFramework(props);
		framework.start();
		framework.adapt(FrameworkWiring.class).resolveBundles(null);
		// Lazy activation does not happen on a shared class path, so each bundle starts after the bundles that it
		// is wired to; Declarative Services first, as the platform's content types come from it.
		Set<Bundle> seen = new HashSet<>();
		for (Bundle b : framework.getBundleContext().getBundles()) {
			if ("org.apache.felix.scr".equals(b.getSymbolicName())) {
				start(b, seen);
			}
		}
		for (Bundle b : framework.getBundleContext().getBundles()) {
			start(b, seen);
		}
		return framework;
	}

	private static void start(Bundle b, Set<Bundle> seen) {
		if (!seen.add(b) || b.getHeaders().get(Constants.FRAGMENT_HOST) != null || isUIBundle(b.getSymbolicName())) {
			return;
		}
		BundleWiring wiring = b.adapt(BundleWiring.class);
		if (wiring != null) {
			for (BundleWire wire : wiring.getRequiredWires(null)) {
				start(wire.getProvider().getBundle(), seen);
			}
		}
		try {
			b.start();
		} catch (BundleException x) {
			// e.g. org.apache.commons.jxpath, which imports javax.servlet: nothing here needs it
			System.err.println("not started: " + b.getSymbolicName() + ": " + x.getMessage());
		}
	}

	private static boolean isUIBundle(String name) {
		return name == null || name.startsWith("org.eclipse.ui") || name.startsWith("org.eclipse.e4")
				|| name.startsWith("org.eclipse.jface") || name.startsWith("org.eclipse.swt")
				|| name.equals("org.apache.commons.jxpath");
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: Host <workspace folder>");
			System.exit(2);
		}
		Framework fw = boot(new File(args[0]));
		for (Bundle b : fw.getBundleContext().getBundles()) {
			if (b.getSymbolicName() != null && b.getSymbolicName().startsWith("com.ti.")) {
				System.out.println(b.getSymbolicName() + " " + stateName(b.getState()));
			}
		}
		fw.stop();
		fw.waitForStop(10000);
	}

	private static String stateName(int state) {
		return state == Bundle.ACTIVE ? "ACTIVE" : state == Bundle.RESOLVED ? "RESOLVED" : String.valueOf(state);
	}
}
