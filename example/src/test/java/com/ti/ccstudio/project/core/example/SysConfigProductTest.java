/*
 * Checks discovery of SysConfig installations laid out by the folder helper under one temporary
 * container that is added to the product discovery path. The two folders with the platform's
 * launcher and a non-zero dist/version.txt become products. The folders lacking the version file,
 * lacking the launcher or holding 0.0.0 do not. The default product is the highest version, and a
 * configuration resolves to the version it references, or to the default when it references none.
 */
package com.ti.ccstudio.project.core.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ti.ccstudio.project.core.internal.products.SysConfigProduct;
import com.ti.ccstudio.project.core.services.ProjectCreator;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.junit.Test;

public class SysConfigProductTest {

	/** The launcher for the host OS (asked once the platform runs). */
	private static String launcher() {
		// Platform.getOS() gives "win32" on Windows, where the batch launcher is expected; any
		// other OS uses the shell script.
		return "win32".equals(Platform.getOS()) ? "sysconfig_cli.bat" : "sysconfig_cli.sh";
	}

	/** Lays out a folder with the launcher and/or dist/version.txt holding the version. */
	private static File folder(File parent, String name, boolean launcher, String version) throws Exception {
		File dir = new File(parent, name);
		new File(dir, "dist").mkdirs();
		if (launcher)
			Files.writeString(new File(dir, launcher()).toPath(), "");
		if (version != null)
			Files.writeString(new File(dir, "dist/version.txt").toPath(), version + "\n");
		return dir;
	}

	@Test
	public void installationOnDiscoveryPathIsDiscoveredAndUsedByAConfiguration() throws Exception {
		Fixture.setUp();
		File container = Files.createTempDirectory("products").toFile();
		File older = folder(container, "sysconfig_1_20_0", true, "1.20.0");
		File installation = folder(container, "sysconfig_1_21_0", true, "1.21.0");
		// not installations: no version file, no launcher, the zero version
		File noVersion = folder(container, "noversion", true, null);
		File noLauncher = folder(container, "nolauncher", false, "1.22.0");
		File zero = folder(container, "zero", true, "0.0.0");

		ProductDiscoveryManager.INSTANCE.addToDiscoveryPath(
			Collections.<IPath> singleton(Path.fromOSString(container.getAbsolutePath())), null);
		ProductDiscoveryManager.INSTANCE.initialize();

		IProductType type = ProductDiscoveryManager.INSTANCE.getProductType(SysConfigProduct.TYPE_ID);
		assertNotNull(type);
		assertEquals("SYSCONFIG_TOOL_ROOT", type.getRootMacroName());
		// Only sysconfig_1_20_0 and sysconfig_1_21_0 are found; the three incomplete folders are
		// not counted.
		assertEquals(2, ProductDiscoveryManager.INSTANCE.getProducts(type).size());

		// the default product is the highest version
		SysConfigProduct product = SysConfigProduct.getDefaultProduct();
		assertNotNull(product);
		IPath location = Path.fromOSString(installation.getAbsolutePath());
		assertEquals(installation.getAbsoluteFile(), product.getLocation().toFile());
		assertEquals(Version.parse("1.21.0"), product.getVersion());
		// The launcher path is the installation folder plus the launcher name for this OS.
		assertEquals(location.append(launcher()), product.getToolLauncherPath());
		assertEquals(location.append(launcher()), SysConfigProduct.getDefaultToolLauncherPath());

		// None of the incomplete folders belongs to any discovered product.
		for (File notOne : new File[] { noVersion, noLauncher, zero })
			assertNull(notOne.getName(), ProductDiscoveryManager.INSTANCE
				.findOwnerProduct(Path.fromOSString(notOne.getAbsolutePath())));

		// a created project whose configuration uses the older installation answers that one
		ProjectCreator.CCSProjectCreationCommand cmd = Fixture.command("sysconfigUser");
		cmd.addProduct(new ProductReference(SysConfigProduct.TYPE_ID, Version.parse("1.20.0")));
		IProject project = Fixture.create(cmd);
		IConfiguration configuration = ProjectCoreUtils.getActiveBuildConfiguration(project);
		// The reference to 1.20.0 picks the older installation, not the default 1.21.0.
		assertEquals(older.getAbsoluteFile(), SysConfigProduct.getProduct(configuration).getLocation().toFile());

		// without a reference the configuration falls back to the default product
		ProjectCoreUtils.setProducts(configuration, Collections.<ProductReference> emptySet());
		assertEquals(installation.getAbsoluteFile(), SysConfigProduct.getProduct(configuration).getLocation().toFile());
	}
}
