package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * A target groups the real devices defined by one setup item: a simple device file gives one device,
 * a file that includes several device files gives one device per included device. The target also
 * collects the device index filter keys its devices register.
 */
public final class Target
{
    /** Targets by the file name of the setup item that defines them. */
    private static final Map<String, Target> instances = new HashMap<String, Target>();

    /**
     * Adds the given device to the target of its setup item, creating that target first if needed.
     */
    static void registerRealDevice(RealDevice device)
    {
        SetupItem si = device.getSetupItem();
        String id = (si.fileName != null ? si.fileName : si.name);
        Target target;
        synchronized( instances ) {
            target = instances.get(id);
            if( target == null ) {
                instances.put(id, target = new Target(id));
            }
        }
        target.add(device);
        device.setTarget(target);
    }

    /**
     * Records the device index filter key of the given device with the device's target; devices
     * that belong to no target have nothing to record it with.
     */
    static void registerTargetFilter(String filterKey, Device device)
    {
        if( device instanceof RealDevice ) {
            Target target = ((RealDevice) device).getTarget();
            if( target != null ) {
                synchronized( target ) {
                    target.filterKeys.add(filterKey);
                }
            }
        }
    }

    /*
     * ======================================================================
     *  Instance
     * ======================================================================
     */
    private final String id;
    private final Set<RealDevice> devices = new LinkedHashSet<RealDevice>();
    private final Set<String> filterKeys = new LinkedHashSet<String>();

    private Target(String id)
    {
        this.id = id;
    }

    private synchronized void add(RealDevice device)
    {
        devices.add(device);
    }

    /** @return the file name of the setup item that defines this target. */
    public String getId()
    {
        return id;
    }

    /** @return the device index filter keys registered by the devices of this target. */
    public synchronized Set<String> getFilterKeys()
    {
        return Collections.unmodifiableSet( new LinkedHashSet<String>(filterKeys) );
    }

    /** @return <code>true</code> if this target has real devices. */
    public synchronized boolean isReal()
    {
        for( RealDevice device : devices ) {
            if( device.isReal() ) { return true; }
        }
        return false;
    }

    /**
     * @return the device of this target having a core with the given ID, or <code>null</code>.
     */
    public synchronized RealDevice findDeviceByCoreId(String coreId)
    {
        for( RealDevice device : devices ) {
            if( device.findCoreById(coreId) != null ) {
                return device;
            }
        }
        return null;
    }

    /**
     * @return the connection supported by a device of this target whose file name, file name
     *         without extension, or name equals the given ID; <code>null</code> if there is none.
     */
    public synchronized SetupItem findConnection(String connectionId)
    {
        if( connectionId == null ) { return null; }
        for( RealDevice device : devices ) {
            for( SetupItem connection : device.getISA().getSupportedConnections(device.getSetupItem()) ) {
                if( connectionId.equals(connection.name) ) { return connection; }
                if( connection.fileName == null ) { continue; }
                IPath p = Path.fromOSString(connection.fileName);
                if( connectionId.equals(connection.fileName) || connectionId.equals(p.lastSegment())
                        || connectionId.equals(p.removeFileExtension().lastSegment()) ) {
                    return connection;
                }
            }
        }
        return null;
    }

    @Override
    public String toString()
    {
        return id;
    }
}
