package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;
import com.ti.common.core.ICommonTypes.DeviceVariant;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Device defined by a setup item, with properties drawn from a delegate item that may be the same
 * item or one it includes.
 */
public class RealDevice extends Device {
    /** "CPU" indicator for refer to any core of the multicore device (not a real core). */
    public static final Cpu ANY_CORE = new Cpu(null);
    /** Corresponding Setup item */
    protected final SetupItem si;
    /** Setup item instance that supplies {@link Device#getProperties() device properties}. */
    protected final SetupItem siDelegate;
    /** Device part number. */
    protected final String partNumber;
    /** Has multiple heterogeneous CPUS? */
    protected final boolean hasHeterogeneousCPUs;

    private Target target;
    private Cpu defaultCore;
    private Set<Cpu> compatibleCores;
    private Map<String, String> realDeviceProperties;

    /**
     * Construct a Device identified by {@link #composeId id} composed from the given parameters.
     *
     * @param si {@link SetupItem} used to identify the device.
     * @param isDisambiguationNeeded Is extra disambiguation of the name needed? Otherwise, the name is left alone.
     *
     * @see Device#Device(String, String, String[], Type, com.ti.common.core.ICommonTypes.DeviceVariant, ISA, TargetProperties)
     */
    protected RealDevice(SetupItem si, SetupItem siDelegate, DeviceVariant commonType, ISA isa,
            TargetProperties properties, boolean isDisambiguationNeeded) {
        // The id and the part number are derived before the super call, because the base
        // constructor receives the id. The part number comes from the delegate, not from si.
        this(composeId(si, siDelegate, isa), extractPartNumber(siDelegate), si, siDelegate, commonType, isa, properties,
                isDisambiguationNeeded);
    }

    /**
     * Construct a Device with the given id.
     *
     * @param id {@link RealDevice#getId() Device ID}.
     * @param partNumber device part number or <code>null</code>.
     * @param si {@link SetupItem} used to identify the device.
     * @param isDisambiguationNeeded Is extra disambiguation of the name needed? Otherwise, the name is left alone.
     *
     * @see Device#Device(String, String, String[], Type, com.ti.common.core.ICommonTypes.DeviceVariant, ISA, TargetProperties)
     */
    protected RealDevice(String id, String partNumber, SetupItem si, SetupItem siDelegate, DeviceVariant commonType,
            ISA isa, TargetProperties properties, boolean isDisambiguationNeeded) {
        super(id, composeName(si, siDelegate, isDisambiguationNeeded), composeAliases(si, siDelegate), Type.REAL,
                commonType, isa, properties);
        this.si = si;
        this.siDelegate = siDelegate;
        this.partNumber = partNumber;
        // The heterogeneous-CPU flag also comes from the delegate, because the delegate is what
        // describes the cores.
        this.hasHeterogeneousCPUs = DeviceModelLoader.INSTANCE.setupModelCache.hasHeterogeneousCPUs(siDelegate);

        // Registration runs inside the constructor, so fields of any subclass are still unset when
        // this device is registered. Both registrations happen even if the caller later drops the
        // device.
        Target.registerRealDevice(this);
        getISAFamily().registerRealDevice(this);
    }

    void setTarget(Target target) {
        this.target = target;
    }

    /** @return the target this device belongs to, or <code>null</code> if none was set. */
    public Target getTarget() {
        return target;
    }

    /** @return the default core of this device, looked up once and cached. */
    public Cpu getDefaultCore() {
        // A null result is not cached, so a device with no matching CPU repeats the lookup on
        // every call.
        if (defaultCore == null) {
            defaultCore = DeviceModelLoader.INSTANCE.findCPU(si, siDelegate, getISA());
        }
        return defaultCore;
    }

    /** @return all cores of this device compatible with its ISA, looked up once and cached. */
    public Set<Cpu> getCompatibleCores() {
        // Cached after the first non-null result; callers share the returned set.
        if (compatibleCores == null) {
            compatibleCores = DeviceModelLoader.INSTANCE.findAllCPUs(si, siDelegate, getISA());
        }
        return compatibleCores;
    }

    /** @return the compatible core with the given id, or <code>null</code> if there is none. */
    public Cpu findCoreById(String coreId) {
        if (coreId == null) {
            return null;
        }

        for (Cpu core : getCompatibleCores()) {
            // Null entries in the compatible set are skipped rather than matched.
            if (core != null) {
                if (coreId.equals(core.getId())) {
                    return core;
                }
            }
        }
        return null;
    }

    /** @return device part number or <code>null</code>. */
    public String getPartNumber() {
        return partNumber;
    }

    /** @return <code>true</code> if the device has multiple heterogeneous CPUs. */
    public boolean hasHeterogeneousCPUs() {
        return hasHeterogeneousCPUs;
    }

    /** @return device setup item. */
    public SetupItem getSetupItem() {
        return si;
    }

    /**
     * @return {@link SetupItem} instance used to get {@link #getProperties() device properties}.
     */
    public SetupItem getSetupItemInstance() {
        return siDelegate;
    }

    /**
     * Note: override {@link Device#toCommonType()} for support detailed device variant, derived from the ISA of the
     * default core.
     */
    @Override
    public DeviceVariant toCommonType() {
        // The base variant is kept unless the ISA family is listed below and the default core's
        // ISA string matches one of its patterns.
        DeviceVariant variant = super.toCommonType();

        Cpu defaultCore = getDefaultCore();
        if (defaultCore != null) {
            String cpu_family = getISA().getId();

            if ("TMS320C55XX".equals(cpu_family)) {
                // Patterns are tried in order, and the first match wins. Only all-upper or
                // all-lower suffixes match, so "55Xp" matches neither.
                if (defaultCore.isa.matches(".*55(XP|xp).*")) {
                    variant = DeviceVariant.C55XPLUS;
                } else if (defaultCore.isa.matches(".*55(XX|xx).*")) {
                    variant = DeviceVariant.C55XX;
                }
            }
            else if ("TMS320C64XX".equals(cpu_family)) {
                if (defaultCore.isa.matches(".*64(XP|xp).*")) {
                    variant = DeviceVariant.C64XPLUS;
                } else if (defaultCore.isa.matches(".*64(XX|xx).*")) {
                    variant = DeviceVariant.C64XX;
                }
            }
            else if ("TMS320C67XX".equals(cpu_family)) {
                // 674X is tested before the broader 67XP and 67XX patterns.
                if (defaultCore.isa.matches(".*674(X|x).*")) {
                    variant = DeviceVariant.C674X;
                } else if (defaultCore.isa.matches(".*67(XP|xp).*")) {
                    variant = DeviceVariant.C67XPLUS;
                } else if (defaultCore.isa.matches(".*67(XX|xx).*")) {
                    variant = DeviceVariant.C67XX;
                }
            }
            else if ("Cortex A".equals(cpu_family)) {
                // Order matters because the patterns match substrings. "A53" and "A57" also match
                // ".*A5.*", and "A72" and "A73" also match ".*A7.*", so longer numbers must be
                // tested first.
                if (defaultCore.isa.matches(".*A73.*")) {
                    variant = DeviceVariant.CORTEX_A73;
                } else if (defaultCore.isa.matches(".*A72.*")) {
                    variant = DeviceVariant.CORTEX_A72;
                } else if (defaultCore.isa.matches(".*A57.*")) {
                    variant = DeviceVariant.CORTEX_A57;
                } else if (defaultCore.isa.matches(".*A53.*")) {
                    variant = DeviceVariant.CORTEX_A53;
                } else if (defaultCore.isa.matches(".*A35.*")) {
                    variant = DeviceVariant.CORTEX_A35;
                } else if (defaultCore.isa.matches(".*A32.*")) {
                    variant = DeviceVariant.CORTEX_A32;
                } else if (defaultCore.isa.matches(".*A17.*")) {
                    variant = DeviceVariant.CORTEX_A17;
                } else if (defaultCore.isa.matches(".*A15.*")) {
                    variant = DeviceVariant.CORTEX_A15;
                } else if (defaultCore.isa.matches(".*A12.*")) {
                    variant = DeviceVariant.CORTEX_A12;
                } else if (defaultCore.isa.matches(".*A9.*")) {
                    variant = DeviceVariant.CORTEX_A9;
                } else if (defaultCore.isa.matches(".*A8.*")) {
                    variant = DeviceVariant.CORTEX_A8;
                } else if (defaultCore.isa.matches(".*A7.*")) {
                    variant = DeviceVariant.CORTEX_A7;
                } else if (defaultCore.isa.matches(".*A5.*")) {
                    variant = DeviceVariant.CORTEX_A5;
                }
            }
            else if ("Cortex M".equals(cpu_family)) {
                // M33 is tested before M3 because "M33" also matches ".*M3.*".
                if (defaultCore.isa.matches(".*M33.*")) {
                    variant = DeviceVariant.CORTEX_M33;
                } else if (defaultCore.isa.matches(".*M4.*")) {
                    variant = DeviceVariant.CORTEX_M4;
                } else if (defaultCore.isa.matches(".*M3.*")) {
                    variant = DeviceVariant.CORTEX_M3;
                } else if (defaultCore.isa.matches(".*M0.*")) {
                    variant = DeviceVariant.CORTEX_M0;
                }
            }
            else if ("Cortex R".equals(cpu_family)) {
                if (defaultCore.isa.matches(".*R5.*")) {
                    variant = DeviceVariant.CORTEX_R5;
                } else if (defaultCore.isa.matches(".*R4.*")) {
                    variant = DeviceVariant.CORTEX_R4;
                }
            }
        }
        return variant;
    }

    /**
     * Choose a connection based on the value of the DefaultConnection property.
     *
     * @param availableConnections Supported connections for the device.
     * @return <code>SetupItem</code> for the default connection, or null if not found.
     */
    public SetupItem pickDefaultConnection(Set<SetupItem> availableConnections) {
        // Returns null if the property is unset or no file name ends with it. If several
        // connections match, the set's iteration order decides which one is returned.
        String prop_connection = getStringProperty("DefaultConnection");
        if (prop_connection != null) {
            for (SetupItem conn : availableConnections) {
                if (conn.fileName.endsWith(prop_connection)) {
                    return conn;
                }
            }
        }

        return null;
    }

    /**
     * Merge the device target properties loaded for this device's setup items into the properties calculated by
     * {@link Device#getProperties()}. The loaded properties are fetched and merged only once.
     */
    @Override
    protected synchronized final TargetProperties getProperties() {
        // The first call fetches the loaded properties and merges them into the base properties.
        // Collections.unmodifiableMap throws NullPointerException, so getTargetProperties must not
        // return null.
        TargetProperties properties = super.getProperties();
        if (realDeviceProperties == null) {
            realDeviceProperties = Collections.unmodifiableMap((DeviceModelLoader.INSTANCE.getTargetProperties(
                    si, siDelegate, getISA())));
            properties.set(realDeviceProperties);
        }
        return properties;
    }

    /** @return raw (unmodified) device properties. */
    public synchronized Map<String, String> getRealDeviceProperties() {
        // Goes through getProperties so the merge has happened before the raw map is read.
        return getProperties().getRawDeviceProperties();
    }

    /**
     * @return the device id known for the setup item, or its name if there is none.
     */
    protected static String extractRawId(SetupItem si) {
        // Falls back to the setup item's name when the cache has no device id for it.
        String rawId = DeviceModelLoader.INSTANCE.setupModelCache.getDeviceId(si);
        if (rawId != null) {
            return rawId;
        }
        return si.name;
    }

    /**
     * @return a device identifier that is unique within the given ISA.
     */
    private static String composeId(SetupItem si, SetupItem siDelegate, ISA isa) {
        // The items are compared by identity, not equals. With ISA id "I", delegate raw id "B" and
        // si raw id "A", the id is "I.B.A", or "I.A" when both are the same item. A null ISA id
        // becomes "null".
        return (si != siDelegate
                ? new StringBuilder(String.valueOf(isa.getId())).append('.').append(extractRawId(siDelegate)).append('.')
                        .append(extractRawId(si))
                : new StringBuilder(String.valueOf(isa.getId())).append('.').append(extractRawId(si)))
                .toString();
    }

    /**
     * @param si Setup item
     * @param isDisambiguationNeeded Is extra disambiguation of the name needed? Otherwise, the name is left alone.
     * @return a name for {@link Device} that can be used to differentiate devices when both are shown <b>within the same
     *         ISA definition file</b>.
     */
    private static String composeName(SetupItem si, SetupItem siDelegate, boolean isDisambiguationNeeded) {
        // With si named "A" and delegate named "B", the disambiguated name is "A (B)".
        return isDisambiguationNeeded ? MessageFormat.format("{0} ({1})", si.name, siDelegate.name) : si.name; //$NON-NLS-1$
    }

    /**
     * @return aliases that can be used to find the definition.
     */
    private static String[] composeAliases(SetupItem si, SetupItem siDelegate) {
        IPath p = Path.fromOSString(si.fileName);
        // Aliases come from si's file only. For "dir/abc.xml" they are "abc.xml" and "abc".
        return new String[] { p.lastSegment(), p.removeFileExtension().lastSegment() };
    }

    /**
     * @return device part number
     */
    private static String extractPartNumber(SetupItem siDelegate) {
        // May return null, which becomes the part number as is.
        return DeviceModelLoader.INSTANCE.setupModelCache.getDevicePartNumber(siDelegate);
    }
}
