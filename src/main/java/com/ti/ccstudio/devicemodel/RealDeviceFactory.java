package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.devicemodel.Device.TargetProperties;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;
import com.ti.common.core.ICommonTypes.DeviceVariant;
import com.ti.common.core.internal.BaseTITracing;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds RealDevice definitions for every setup item of one ISA, using a shared variant and a
 * property template.
 */
public class RealDeviceFactory {
    private final DeviceVariant deviceVariant;
    private final TargetProperties deviceProperties;
    private final String ref_deviceISAId;
    private ISA deviceISA;

    protected RealDeviceFactory(DeviceVariant deviceVariant, String deviceISAId, TargetProperties deviceProperties) {
        this.deviceVariant = deviceVariant;
        this.deviceProperties = deviceProperties;
        this.ref_deviceISAId = deviceISAId;
    }

    /**
     * Resolve references in the device definition.
     *
     * @return <code>true</code> if all references could be resolved and otherwise <code>false</code>.
     */
    protected boolean resolveReferences() {
        // The lookup is retried on each call until the ISA is found, and an error is traced on
        // every failed call.
        if (deviceISA == null) {
            deviceISA = ISA.getInstance(ref_deviceISAId);
        }
        if (deviceISA == null) {
            BaseTITracing.traceError("RealDeviceFactory.resolveReferences() - ISA ''{0}'' not found!", //$NON-NLS-1$
                    new Object[] { ref_deviceISAId });
        }
        if ((deviceISA != null)) {
            return true;
        }
        return false;
    }

    public DeviceVariant getDeviceVariant() {
        return deviceVariant;
    }

    public ISA getDeviceISA() {
        return deviceISA;
    }

    /**
     * Create a definition of a device from a setup item.
     *
     * Clients can override this method in order to use extended versions of {@link Device} and {@link ISA}.
     *
     * @param si Old device describing setup item.
     * @param siDelegate Actual source of device properties.
     * @param isDisambiguationNeeded Is extra disambiguation of the name needed? Otherwise, the name is left alone.
     * @return the device definition or <code>null</code>.
     */
    protected Device createDeviceDefinition(SetupItem si, SetupItem siDelegate, boolean isDisambiguationNeeded) {
        // Each device gets its own clone because RealDevice merges loaded properties into it.
        // Merging into the shared template would leak values between devices.
        TargetProperties properties = deviceProperties;
        if (properties != null) {
            properties = deviceProperties.clone();
        }
        // resolveReferences must have succeeded first: composeId calls isa.getId(), which fails on
        // a null ISA.
        return new RealDevice(si, siDelegate, deviceVariant, deviceISA, properties, isDisambiguationNeeded);
    }

    /** @return device definitions created from the setup items of the device ISA whose references could be resolved. */
    public final Set<Device> createDeviceDefinitions() {
        // Keeps setup-item order. Devices equal to an earlier one are dropped.
        Set<Device> devices = new LinkedHashSet<Device>();
        Set<SetupItem> setupItems = DeviceModelLoader.INSTANCE.setupModelCache.getDeviceItems(deviceISA);
        for (SetupItem si : setupItems) {
            // On cancellation, the devices built so far are returned.
            if (DeviceModelLoader.INSTANCE.isInitializationCancelled()) {
                break;
            }
            // A device that includes other device files gets one definition per included device
            List<String> deviceFileNames = DeviceModelLoader.INSTANCE.setupModelCache.getIncludedDeviceFileNames(si);
            if ((deviceFileNames != null) && !deviceFileNames.isEmpty()) {
                for (String fileName : deviceFileNames) {
                    SetupItem siDelegate = SystemSetupWriter.getInstance().findDevice(fileName);
                    // Included files that do not resolve to a setup item of this same ISA are
                    // skipped.
                    if (siDelegate != null && setupItems.contains(siDelegate)) {
                        // Names get the delegate suffix only when there is more than one included
                        // device.
                        Device device = createDeviceDefinition(si, siDelegate, deviceFileNames.size() > 1);
                        if (device != null) {
                            // A device whose references fail to resolve is left out of the result.
                            if (device.resolveReferences()) {
                                devices.add(device);
                            }
                        }
                    }
                }
            }
            // Handle a "simple" device that is its own source of properties
            else {
                Device device = createDeviceDefinition(si, si, false);
                if (device != null) {
                    if (device.resolveReferences()) {
                        devices.add(device);
                    }
                }
            }
        }
        return devices;
    }
}
