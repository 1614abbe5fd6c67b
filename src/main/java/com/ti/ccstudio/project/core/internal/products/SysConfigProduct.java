package com.ti.ccstudio.project.core.internal.products;

import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

/**
 * Adapter which helps describe runtime functionality of the discovered or defined product
 * represented by an archive file or installed archive (directory).
 */
public class SysConfigProduct extends IProduct.Adapter
{
    /**
     * Matched against a product type's current id and its legacy ids. Also used as the key to look
     * up the product type and a configuration's product reference.
     */
    public static final String TYPE_ID = "sysconfig";

    /**
     * Determines whether the product qualifies for this adapter by checking its type ID.
     */
    static boolean isSysConfigProduct(IProduct product)
    {
        // Owing to legacyId support, both currently-defined and previous
        // id(s) need to be verified.
        if (product.getType().getId().equals(TYPE_ID) || product.getType().getLegacyIds().contains(TYPE_ID))
        {
            return true;
        }

        return false;
    }

    /**
     * Initializes an adapter on the given product registration object if the product is
     * recognized as a sysconfig product.
     */
    static void adapt(IProduct product)
    {
        if (isSysConfigProduct(product))
        {
            // Only sysconfig products get this adapter, so getAdapter returns null for any other
            // product.
            product.setAdapter(new SysConfigProduct(product));
        }
    }

    /**
     * Get the SysConfigProduct adapter registered with the product. If there was no adapter or the
     * adapter was a different adapter type, null is returned.
     */
    public static SysConfigProduct getAdapter(IProduct product)
    {
        if (product != null)
        {
            IProduct.Adapter adapter = product.getAdapter();
            // instanceof is false for a null adapter, so a product that was never adapted also
            // yields null.
            if (adapter instanceof SysConfigProduct)
            {
                return (SysConfigProduct) adapter;
            }
        }
        return null;
    }

    /**
     * Private, so instances only come from adapt.
     */
    private SysConfigProduct(IProduct delegate)
    {
        super(delegate);
    }

    /**
     * Get the representation of the full path to the tool launcher.
     */
    public IPath getToolLauncherPath()
    {
        // The launcher name depends on the host OS, e.g. <location>/sysconfig_cli.bat on Windows
        // and <location>/sysconfig_cli.sh elsewhere.
        return getLocation().append(getToolLauncherName());
    }

    /**
     * Get the full path to the tool launcher for the vendor-preferred SysConfig tool package.
     */
    public static IPath getDefaultToolLauncherPath()
    {
        IPath defaultLocation = getDefaultLocation();
        // Null when no sysconfig product type is registered or no preferred product is found.
        if (defaultLocation == null)
        {
            return null;
        }

        return defaultLocation.append(SysConfigProduct.getToolLauncherName());
    }

    /**
     * Get the location of the vendor-preferred SysConfig tool package.
     */
    public static IPath getDefaultLocation()
    {
        SysConfigProduct defaultProduct = getDefaultProduct();
        if (defaultProduct == null)
        {
            return null;
        }

        return defaultProduct.getLocation();
    }

    /**
     * Get the "default" SysConfig product package which would be the preferred one by the vendor.
     */
    public static SysConfigProduct getDefaultProduct()
    {
        IProductType sysconfigProductType = ProductDiscoveryManager.INSTANCE.getProductType(TYPE_ID);
        if (sysconfigProductType == null)
        {
            return null;
        }

        // getAdapter accepts a null product, so having no preferred product gives null here.
        return getAdapter(
            ProductDiscoveryManager.INSTANCE.getHighestVersionedPreferredProduct(sysconfigProductType));
    }

    /**
     * Prefers the product referenced by the configuration. Falls back to the default product when
     * there is no reference or the referenced product is not adapted as sysconfig, and may still
     * return null.
     */
    public static SysConfigProduct getProduct(IConfiguration configuration)
    {
        SysConfigProduct sysConfigProduct = null;
        ProductReference sysConfigProductRef =
            ProjectCoreUtils.getProduct(TYPE_ID, configuration);

        if (sysConfigProductRef != null)
        {
            sysConfigProduct = getAdapter(sysConfigProductRef.getProduct());
        }

        if (sysConfigProduct == null)
        {
            sysConfigProduct = getDefaultProduct();
        }

        return sysConfigProduct;
    }

    /**
     * @return The name to use for the SysConfig to launch
     */
    /* package */static String getToolLauncherName()
    {
        // Non-Windows hosts use the shell script launcher.
        String toolLauncherName = "sysconfig_cli.sh"; //$NON-NLS-1$

        // Windows uses the batch launcher
        if ("win32".equals(Platform.getOS())) //$NON-NLS-1$
        {
            toolLauncherName = "sysconfig_cli.bat"; //$NON-NLS-1$
        }

        return toolLauncherName;
    }

}
