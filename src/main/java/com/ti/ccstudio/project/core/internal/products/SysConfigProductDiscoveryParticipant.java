/*
 * Hooks SysConfig into product discovery. Descriptors declared with id "sysconfig" get a localized
 * display name and the SYSCONFIG_TOOL_ROOT macro, and declared products whose type id or legacy id
 * is "sysconfig" receive a SysConfigProduct adapter.
 */
package com.ti.ccstudio.project.core.internal.products;

import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.reader.ProductDescriptor;

public class SysConfigProductDiscoveryParticipant extends ProductDiscoveryManager.IParticipant.Impl
{
    @Override
    public void postProcessDeclaredProductDescriptor(ProductDescriptor descriptor)
    {
        if ("sysconfig".equals(descriptor.id)) { //$NON-NLS-1$
            descriptor.name = ProjectCoreMessages.sysConfigProduct_name;

            descriptor.setRootMacroName("SYSCONFIG_TOOL_ROOT"); //$NON-NLS-1$
        }
    }

    @Override
    public void initializeDeclaredProduct(IProduct.Impl product, ProductDescriptor descriptor)
    {
        // adapt repeats this same check, so this outer test only skips a call that would do
        // nothing.
        if (SysConfigProduct.isSysConfigProduct(product))
        {
            SysConfigProduct.adapt(product);
        }
    }
}
