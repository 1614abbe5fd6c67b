/*
 * Recognizes a directory as a SysConfig installation when it holds the platform's launcher script
 * and a dist/version.txt whose first token parses to a non-zero version, then turns it into a
 * ready product manifest. readSysConfigVersion gates getManifest, and any missing piece yields
 * null, so the directory is not treated as SysConfig.
 */
package com.ti.ccstudio.project.core.internal.products;

import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.common.core.XTIPath;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.reader.ProductDescriptor;
import com.ti.common.project.core.products.reader.ProductManifestReader;

import java.io.File;
import java.util.Scanner;

public class SysConfigProductManifestReaderDelegate extends ProductManifestReader.IDelegate.Impl
{
    @Override
    public ProductManifestReader.ProductManifest getManifest(File dir)
    {
        Version version = readSysConfigVersion(dir);
        // Null means the directory is not a SysConfig package, so no manifest is produced for it.
        if (version == null)
        {
            return null;
        }

        String id = "sysconfig"; //$NON-NLS-1$
        String name = ProjectCoreMessages.sysConfigProduct_name;
        XTIPath location = XTIPath.fromOSString(dir.getAbsolutePath());

        ProductDescriptor product = new ProductDescriptor(
	    id, name, version, location,
            ProductDescriptor.Style.OTHER, ProductDescriptor.Status.READY);

	// This is the same root macro name the discovery participant sets on declared descriptors, so
	// found and declared products expose the tool root alike.
	product.setRootMacroName("SYSCONFIG_TOOL_ROOT");
        return new ProductManifestReader.ProductManifest(product);
    }

    /**
     * Attempts to read the "version" of a SysConfig product.
     *
     * @param dir The product directory object to assess
     * @return The version or null if not recognized
     */
    private static Version readSysConfigVersion(File dir)
    {
        File toolLauncher = new File(dir, SysConfigProduct.getToolLauncherName());
        if (!toolLauncher.isFile())
        {
            return null;
        }

        String versionString = null;

        /* Verify the version file for version */
        File versionFile = new File(dir, "dist/version.txt");
        if (versionFile.isFile()) {
            Scanner scanner = null;

            try {
                scanner = new Scanner(versionFile);
		// Only the first whitespace-delimited token is read. An empty file makes next() throw,
		// which the catch swallows, leaving versionString null.
		versionString = scanner.next();
            } catch (Exception ex) {
            } finally {
                if (scanner != null) {
                    scanner.close();
                }
            }

	if (versionString != null) {
		Version version = Version.parse(versionString);
		if ((version != null) && (version != Version.ZERO)) {
			return version;
		}
	}
        }

        return null;
    }
}
