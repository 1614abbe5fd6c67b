package com.ti.ccstudio.project.core.example;

import java.io.File;
import java.nio.file.Files;

import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;

/**
 * The one framework of the test JVM, booted by the example's host on a fresh workspace folder.
 */
public class TestHost {

	private static File workspace;

	public static synchronized Framework boot() throws Exception {
		// the install and system setup properties must be set before anything reads them
		Fixture.prepare();
		if (workspace == null) {
			workspace = Files.createTempDirectory("ws").toFile();
		}
		return Host.boot(workspace);
	}

	public static Bundle bundle(String symbolicName) throws Exception {
		for (Bundle b : boot().getBundleContext().getBundles()) {
			if (symbolicName.equals(b.getSymbolicName())) {
				return b;
			}
		}
		return null;
	}
}
