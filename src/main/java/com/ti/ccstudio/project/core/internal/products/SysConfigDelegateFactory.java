/*
 * Supplies the SysConfig-specific discovery participant and manifest reader delegate to the shared
 * product framework. Each is created lazily on first request, and that same instance is returned
 * from every later call on this factory.
 */
package com.ti.ccstudio.project.core.internal.products;

import com.ti.common.project.core.internal.IProjectCoreDelegateFactory;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.reader.ProductManifestReader;

public class SysConfigDelegateFactory extends IProjectCoreDelegateFactory.Impl
{
    private ProductDiscoveryManager.IParticipant productDiscoveryParticipant;
    private ProductManifestReader.IDelegate productManifestReaderDelegate;

    @Override
    public ProductDiscoveryManager.IParticipant getProductDiscoveryParticipant()
    {
        // The null check makes creation lazy. Once set, the field is never cleared, so this
        // factory hands out a single participant.
        if (productDiscoveryParticipant == null)
        {
            productDiscoveryParticipant = new SysConfigProductDiscoveryParticipant();
        }

        return productDiscoveryParticipant;
    }

    @Override
    public ProductManifestReader.IDelegate getProductManifestReaderDelegate()
    {
        if (productManifestReaderDelegate == null)
        {
            productManifestReaderDelegate = new SysConfigProductManifestReaderDelegate();
        }

        return productManifestReaderDelegate;
    }
}
