/*
 * Models a target device as a bundle of named string properties and answers build questions from
 * it, such as the linker command file, runtime library, tool options, files to copy, slave
 * projects and supported tool versions. Devices register themselves in static maps when
 * constructed. resolveReferences then links each device to its ISA and adds it to the per-family
 * and per-filter indexes. The static getInstances queries read lazily built read-only views of
 * those indexes through DeviceModelLoader.runDeviceQuery. Property lookups go through
 * TargetProperties, where the last value whose Applicability matches the ProjectAttributes context
 * wins and slave-project directives can override a name.
 */
package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.core.PathManager;
import com.ti.ccstudio.devicemodel.ACPUProperties.FileToCopyDirective;
import com.ti.ccstudio.devicemodel.ACPUProperties.SlaveProjectDirective;
import com.ti.ccstudio.devicemodel.DeviceModelLoader.IModelQuery;
import com.ti.ccstudio.project.core.internal.ProjectCoreMessages;
import com.ti.common.core.ICommonTypes.DeviceVariant;
import com.ti.common.core.ICommonTypes.Endianness;
import com.ti.common.core.ICommonTypes.OutputFormat;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.core.internal.BaseTITracing;
import com.ti.common.core.internal.CommonCorePlugin;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.initializer.Applicability;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.net.URI;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

/**
 * Identity rests on the id alone: equals and hashCode use it, the registries key on it, and
 * compareTo falls back to it, so distinct ids never compare as 0.
 */
public class Device implements Comparable<Device> {
    /**
     * Holds every value given for each property name, each tagged with the Applicability under
     * which it holds. Nothing is ever replaced, so later set calls shadow earlier ones for get,
     * while getAll still returns all of them.
     */
    public static class TargetProperties {
        /**
         * One candidate value and its condition; the condition is never null once stored through
         * set.
         */
        private class Value {
            public final String value;
            public final Applicability when;

            public Value(String value, Applicability when) {
                this.value = value;
                this.when = when;
            }
        }

        /**
         * Maps a property name to its values in the order they were set; get scans this list from
         * the end and getAll from the start.
         */
        private final Map<String, List<Value>> map = new HashMap<String, List<Value>>();

        /**
         * The map last passed to set(Map), kept as given for getRawDeviceProperties; it is null
         * until then.
         */
        private Map<String, String> rawDeviceProperties;

        @Override
        public TargetProperties clone() {
            // Each value list is copied into a new LinkedList, so adding to the clone leaves this
            // bundle unchanged; the Value entries themselves are shared, and their fields are
            // final.
            TargetProperties clone = new TargetProperties();
            for (Entry<String, List<Value>> e : this.map.entrySet()) {
                clone.map.put(e.getKey(), new LinkedList<Value>(e.getValue()));
            }
            return clone;
        }

        /**
         * Returns the names that match the regular expression as a whole, per String.matches, in
         * the map's iteration order; for example "GNU.*" picks every name starting with GNU.
         */
        public Set<String> findAllPropertyNamesMatching(String pattern) {
            Set<String> result = new LinkedHashSet<String>();
            for (String name : this.map.keySet()) {
                if (name.matches(pattern)) {
                    result.add(name);
                }
            }
            return result;
        }

        /**
         * Loads a whole device description. The map is remembered for getRawDeviceProperties, and
         * each entry is appended after any earlier values for the same name.
         */
        public void set(Map<String, String> realDeviceProperties) {
            this.rawDeviceProperties = realDeviceProperties;

            for (Entry<String, String> e : realDeviceProperties.entrySet()) {
                String name = e.getKey();
                String value = e.getValue();
                Applicability when = Applicability.ALWAYS;

                // linker command files and runtime libraries depend on the device's endianness and output format
                if (name.endsWith("LinkerCmd") || name.endsWith("RTSlib")) {
                    // The condition is built from this same map, not from the entry. With
                    // IsElfDefault "true" the value is tied to ELF output; a missing or any other
                    // IsElfDefault gives COFF, because Boolean.parseBoolean(null) is false.
                    Endianness deviceEndianness = Endianness.fromString(realDeviceProperties.get("Endianness"));
                    OutputFormat deviceOutputFormat = Boolean.parseBoolean(realDeviceProperties.get("IsElfDefault")) ?
                            OutputFormat.ELF : OutputFormat.COFF;
                    when = new Applicability(deviceEndianness, null, deviceOutputFormat);
                }

                set(name, value, when);
            }
        }

        /**
         * Appends one value. A null condition becomes Applicability.ALWAYS, so get and getAll can
         * call when.matches without a null check.
         */
        public void set(String name, String value, Applicability when) {
            if (when == null)
                when = Applicability.ALWAYS;
            List<Value> values = this.map.get(name);
            if (values == null) {
                this.map.put(name, values = new LinkedList<Value>());
            }
            values.add(new Value(value, when));
        }

        /**
         * Resolves a name to one value for the context, or null. It returns null at once when the
         * context asks to ignore default device settings. Otherwise a slave-project override for
         * the name is tried first, then the stored values from newest to oldest, so the last value
         * set whose condition matches wins; a null context is passed straight to matches.
         */
        public String get(String name, ProjectAttributes context) {
            if (context != null && context.ignoreDefaultDeviceSettings)
                return null;

            if (context != null && context.createSlaveProjects != null) {
                // The name check stops recursion. Directive values are looked up with get too, and
                // a SlaveProject name skips this block, so the inner call goes straight to the
                // stored values.
                if (!name.contains("SlaveProject")) {
                    // Overrides are tried in the iteration order of createSlaveProjects, and the
                    // first directive that defines the requested name wins; entries that do not
                    // contain SlaveProject are skipped.
                    for (String propSlaveProject : context.createSlaveProjects) {
                        if (propSlaveProject.contains("SlaveProject")) {
                            String prop_slaveProject = get(propSlaveProject, context);
                            if (prop_slaveProject != null) {
                                SlaveProjectDirective spd = SlaveProjectDirective.parse(propSlaveProject,
                                        prop_slaveProject);
                                if (spd != null) {
                                    String override = spd.propertyOverrides.get(name);
                                    if (override != null)
                                        return override;
                                }
                            }
                        }
                    }
                }
            }

            List<Value> values = this.map.get(name);
            if (values != null) {
                // Walking backwards makes later definitions shadow earlier ones. If a name was set
                // to a under one condition and then to b under another, a context matching both
                // gets b, and a context matching only the first gets a.
                for (int i = values.size() - 1; i >= 0; i--) {
                    Value value = values.get(i);
                    if (value.when.matches(context)) {
                        return value.value;
                    }
                }
            }
            return null;
        }

        /**
         * Unlike get, returns every matching value in the order set, then appends each
         * slave-project override found for the name, so overrides add to the stored values instead
         * of replacing them. It returns null, not an empty list, when default device settings are
         * ignored, and callers in Device check for that.
         */
        public List<String> getAll(String name, ProjectAttributes context) {
            if (context != null && context.ignoreDefaultDeviceSettings)
                return null;

            List<String> result = new LinkedList<String>();

            List<Value> values = this.map.get(name);
            if (values != null) {
                for (Value value : values) {
                    if (value.when.matches(context)) {
                        result.add(value.value);
                    }
                }
            }

            if (context != null && context.createSlaveProjects != null) {
                if (!name.contains("SlaveProject")) {
                    for (String propSlaveProject : context.createSlaveProjects) {
                        if (propSlaveProject.contains("SlaveProject")) {
                            String prop_slaveProject = get(propSlaveProject, context);
                            if (prop_slaveProject != null) {
                                SlaveProjectDirective spd = SlaveProjectDirective.parse(propSlaveProject,
                                        prop_slaveProject);
                                if (spd != null) {
                                    String override = spd.propertyOverrides.get(name);
                                    if (override != null) {
                                        result.add(override);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Returns the map given to set(Map) itself, or null if set(Map) was never called.
         */
        public Map<String, String> getRawDeviceProperties() {
            return rawDeviceProperties;
        }
    }

    /**
     * Declaration order matters: compareTo orders devices of different types by this enum's
     * ordinal, so CUSTOM devices sort first and LEGACY devices last.
     */
    public static enum Type {
        CUSTOM,
        GENERIC,
        REAL,
        LEGACY,;
    }

    /**
     * A bare file name returned as the runtime library when the tool chain can pick the standard C
     * library itself; see getDefaultRuntimeSupportLibrary.
     */
    public static final IPath LIB_C = Path.fromOSString("libc.a");

    /**
     * Every registered device, kept sorted by compareTo. The constructor fills it, and
     * resolveReferences removes devices whose ISA cannot be found.
     */
    private static final Set<Device> instances = new TreeSet<Device>();
    /**
     * Maps an exact id to its device. The first device built for an id keeps the entry, because
     * the constructor registers only unseen ids.
     */
    private static final Map<String, Device> idsToInstances = new HashMap<String, Device>();
    /**
     * Maps a lower-cased name or alias to its device, for the case-insensitive fallback in
     * getInstance. A later device whose name lowers to the same key replaces the earlier entry.
     */
    private static final Map<String, Device> aliasesToInstances = new HashMap<String, Device>();
    /**
     * Devices per family, filled by resolveReferences for every device except LEGACY ones; each
     * set is a TreeSet, so it stays in compareTo order.
     */
    private static final Map<ISAFamily, Set<Device>> familiesToDevices = new HashMap<ISAFamily, Set<Device>>();
    /**
     * For each family, maps a filter key to the devices under that key, built by resolveReferences
     * from getDeviceIndexFilterKey; the filter keys keep first-seen order.
     */
    private static final Map<ISAFamily, Map<String, Set<Device>>> familiesToDeviceIndexes =
            new HashMap<ISAFamily, Map<String, Set<Device>>>();

    /**
     * The fields ending in _verified are assigned once, on first demand, from the maps above, and
     * this class never reassigns them afterwards.
     */
    private static Set<Device> instances_verified;

    private static Map<ISAFamily, Set<Device>> familiesToDevices_verified;
    private static Map<ISAFamily, Set<String>> familiesToFilters_verified;
    private static Map<ISAFamily, Map<String, Set<Device>>> familiesToDeviceIndexes_verified;

    /**
     * One lock object per group of _verified fields. familiesToFilters_verified and
     * familiesToDeviceIndexes_verified are built together and share
     * lock__familiesToDeviceIndexes_verified.
     */
    private static String lock__instances_verified = new String("lock__instances_verified");
    private static String lock__familiesToDevices_verified = new String("lock__familiesToDevices_verified");
    private static String lock__familiesToDeviceIndexes_verified =
            new String("lock__familiesToDeviceIndexes_verified");

    /**
     * Looks a device up by id, and a null id gives null. The exact id is tried first; only when
     * that fails is the lower-cased id tried against names and aliases. So "ABC" finds a device
     * with id ABC directly, and otherwise finds any device whose name or alias lowers to abc.
     */
    public static Device getInstance(final String id) {
        if (id == null)
            return null;
        // A one-element array lets the anonymous queries hand their result back, because captured
        // locals must be effectively final.
        final Device[] result = new Device[1];
        // first try case sensitive matching
        DeviceModelLoader.INSTANCE.runDeviceQuery(new IModelQuery() {
            @Override
            public boolean run() {
                result[0] = idsToInstances.get(id);
                return (result[0] != null);
            }
        }, false);
        if (result[0] == null) {
            // no exact match so try case insensitive matching once everything's been loaded
            DeviceModelLoader.INSTANCE.runDeviceQuery(new IModelQuery() {
                @Override
                public boolean run() {
                    // Locale.ENGLISH keeps lower-casing independent of the default locale,
                    // matching how the constructor built the alias keys.
                    result[0] = aliasesToInstances.get(id.toLowerCase(Locale.ENGLISH));
                    return (result[0] != null);
                }
            }, true);
        }
        return result[0];
    }

    /**
     * Returns a copy, taken now, of all registered devices in compareTo order, including devices
     * not yet resolved and devices whose family has no real devices.
     */
    static Set<Device> getInstancesKnownSoFar() {
        return Collections.unmodifiableSet(new LinkedHashSet<Device>(instances));
    }

    /**
     * Returns the devices whose ISA family is known and has hasRealDevices set, built on the first
     * call. Devices without a resolved ISA are dropped, because getISAFamily then returns null.
     * Later calls return the same set without calling the loader.
     */
    public static Set<Device> getInstances() {
        synchronized (lock__instances_verified) {
            if (instances_verified == null) {
                DeviceModelLoader.INSTANCE.runDeviceQuery(new IModelQuery() {
                    @Override
                    public boolean run() {
                        Set<Device> instances_temp = new LinkedHashSet<Device>();
                        for (Device device : instances) {
                            ISAFamily family = device.getISAFamily();
                            if (family != null && family.hasRealDevices) {
                                instances_temp.add(device);
                            }
                        }
                        instances_verified = Collections.unmodifiableSet(instances_temp);
                        return true;
                    }
                }, true);
            }
        }
        return instances_verified;
    }

    public static Set<Device> getInstances(ISAFamily family) {
        return getInstances(family, false);
    }

    /**
     * Returns the devices of one family, optionally followed by those of its compatible family.
     * The first call builds a read-only view of familiesToDevices limited to the families
     * ISAFamily.getInstances returns, so any other family yields an empty result. The family must
     * not be null, since its compatible family is always asked for.
     */
    public static Set<Device> getInstances(final ISAFamily family, boolean includeCompatibleFamilyDevices) {
        synchronized (lock__familiesToDevices_verified) {
            if (familiesToDevices_verified == null) {
                DeviceModelLoader.INSTANCE.runDeviceQuery(new IModelQuery() {
                    @Override
                    public boolean run() {
                        Map<ISAFamily, Set<Device>> familiesToDevices_temp = new HashMap<ISAFamily, Set<Device>>();
                        for (ISAFamily verifiedFamily : ISAFamily.getInstances()) {
                            Set<Device> familyDevices = familiesToDevices.get(verifiedFamily);
                            if (familyDevices != null) {
                                familiesToDevices_temp.put(verifiedFamily, Collections.unmodifiableSet(familyDevices));
                            }
                        }
                        familiesToDevices_verified = Collections.unmodifiableMap(familiesToDevices_temp);
                        return true;
                    }
                }, true);
            }
        }

        List<Device> devices = new LinkedList<Device>();
        Set<Device> familyDevices = familiesToDevices_verified.get(family);
        if (familyDevices != null) {
            devices.addAll(familyDevices);
        }

        ISAFamily compatibleFamily = family.getCompatibleFamily();
        if (compatibleFamily != null && includeCompatibleFamilyDevices) {
            // Passing false keeps the lookup to one hop, so the compatible family's own compatible
            // family is not followed. Sorting runs only when devices were added, which puts the
            // merged list in compareTo order; the LinkedHashSet then drops duplicates and keeps
            // that order.
            Set<Device> compatibleDevices = getInstances(compatibleFamily, false);
            if (!compatibleDevices.isEmpty()) {
                devices.addAll(compatibleDevices);
                Collections.sort(devices);
            }
        }

        return Collections.unmodifiableSet(new LinkedHashSet<Device>(devices));
    }

    public static Set<Device> getInstances(ISAFamily family, String filterKey) {
        return getInstances(family, filterKey, false);
    }

    /**
     * A null or blank key, or device_filter_none, means no filtering and falls back to the plain
     * family lookup. Otherwise the devices come from the family's index under that exact key, plus
     * the compatible family's devices under the same key when asked; an unknown key yields an
     * empty set.
     */
    public static Set<Device> getInstances(ISAFamily family, String filterKey,
            boolean includeCompatibleFamilyDevices) {
        if (filterKey == null || filterKey.trim().length() == 0
                || ProjectCoreMessages.device_filter_none.equals(filterKey)) {
            return getInstances(family, includeCompatibleFamilyDevices);
        } else {
            synchronized (lock__familiesToDeviceIndexes_verified) {
                if (familiesToDeviceIndexes_verified == null) {
                    // getIndexFilters builds both filter maps in one pass, and its return value is
                    // ignored here. Java monitors are reentrant, so the nested synchronized block
                    // on the same lock inside it does not block.
                    getIndexFilters(family); // ensure familiesToDeviceIndexes_verified is built
                }
            }

            List<Device> devices = new LinkedList<Device>();
            Map<String, Set<Device>> familyDeviceIndex = familiesToDeviceIndexes_verified.get(family);
            if (familyDeviceIndex != null) {
                Set<Device> familyDevices = familyDeviceIndex.get(filterKey);
                if (familyDevices != null) {
                    devices.addAll(familyDevices);
                }
            }

            ISAFamily compatibleFamily = family.getCompatibleFamily();
            if (compatibleFamily != null && includeCompatibleFamilyDevices) {
                Set<Device> compatibleDevices = getInstances(compatibleFamily, filterKey, false);
                if (!compatibleDevices.isEmpty()) {
                    devices.addAll(compatibleDevices);
                    Collections.sort(devices);
                }
            }

            return Collections.unmodifiableSet(new LinkedHashSet<Device>(devices));
        }
    }

    /**
     * Puts device_filter_generic first, device_filter_unclassified last and all other keys in
     * natural String order. For example, keys B, device_filter_unclassified, A and
     * device_filter_generic sort as device_filter_generic, A, B, device_filter_unclassified.
     */
    private static final Comparator<String> FILTERS__ASCENDING = new Comparator<String>() {
        @Override
        public int compare(String o1, String o2) {
            if (ProjectCoreMessages.device_filter_generic.equals(o1)) {
                return -1;
            }
            if (ProjectCoreMessages.device_filter_generic.equals(o2)) {
                return 1;
            }
            if (ProjectCoreMessages.device_filter_unclassified.equals(o1)) {
                return 1;
            }
            if (ProjectCoreMessages.device_filter_unclassified.equals(o2)) {
                return -1;
            }
            return o1.compareTo(o2);
        }
    };

    /**
     * Returns the filter keys offered for a family. On the first call it builds both the
     * per-family filter lists and the verified per-family device indexes. A family's keys combine
     * its own index keys with those of its compatible family when that family is itself known, but
     * its device index holds only its own devices. The result is null for a family outside
     * ISAFamily.getInstances.
     */
    public static Set<String> getIndexFilters(final ISAFamily family) {
        synchronized (lock__familiesToDeviceIndexes_verified) {
            if (familiesToFilters_verified == null) {
                DeviceModelLoader.INSTANCE.runDeviceQuery(new IModelQuery() {
                    @Override
                    public boolean run() {
                        Map<ISAFamily, Set<String>> familiesToFilters_temp =
                                new HashMap<ISAFamily, Set<String>>();
                        Map<ISAFamily, Map<String, Set<Device>>> familiesToDeviceIndexes_temp =
                                new HashMap<ISAFamily, Map<String, Set<Device>>>();

                        Set<ISAFamily> verifiedFamilies = ISAFamily.getInstances();
                        for (ISAFamily verifiedFamily : verifiedFamilies) {
                            Set<String> filters_combined = new HashSet<String>();

                            Map<String, Set<Device>> familyDeviceIndex_verified =
                                    new HashMap<String, Set<Device>>();

                            Map<String, Set<Device>> familyDeviceIndex =
                                    familiesToDeviceIndexes.get(verifiedFamily);
                            if (familyDeviceIndex != null) {
                                filters_combined.addAll(familyDeviceIndex.keySet());
                                // putAll copies the key-to-set entries, but the device sets are
                                // the same TreeSet objects held in familiesToDeviceIndexes.
                                familyDeviceIndex_verified.putAll(familyDeviceIndex);
                            }

                            ISAFamily compatibleFamily = verifiedFamily.getCompatibleFamily();
                            if (compatibleFamily != null && verifiedFamilies.contains(compatibleFamily)) {
                                Map<String, Set<Device>> compatibleFamilyDeviceIndex =
                                        familiesToDeviceIndexes.get(compatibleFamily);
                                if (compatibleFamilyDeviceIndex != null) {
                                    filters_combined.addAll(compatibleFamilyDeviceIndex.keySet());
                                }
                            }

                            List<String> filters_verified = new LinkedList<String>();
                            // A single key offers no choice, so a family with zero or one key gets
                            // an empty set. With two or more keys, for example A and
                            // device_filter_generic, the result is device_filter_none,
                            // device_filter_generic, A.
                            if (filters_combined.size() > 1) {
                                filters_verified.addAll(filters_combined);
                                Collections.sort(filters_verified, FILTERS__ASCENDING);
                                filters_verified.add(0, ProjectCoreMessages.device_filter_none);
                            }
                            familiesToFilters_temp.put(verifiedFamily,
                                    Collections.unmodifiableSet(new LinkedHashSet<String>(filters_verified)));

                            familiesToDeviceIndexes_temp.put(verifiedFamily,
                                    Collections.unmodifiableMap(familyDeviceIndex_verified));
                        }
                        familiesToFilters_verified = Collections.unmodifiableMap(familiesToFilters_temp);
                        familiesToDeviceIndexes_verified =
                                Collections.unmodifiableMap(familiesToDeviceIndexes_temp);
                        return true;
                    }
                }, true);
            }
        }

        return familiesToFilters_verified.get(family);
    }

    /**
     * Returns the device already registered under the id, or builds and registers a new one; for
     * an existing id every other argument, properties included, is ignored. It is synchronized on
     * Device.class, the lock the constructor also takes, so two callers cannot both create a
     * device for one id.
     */
    protected static synchronized Device createInstance(String id, String name,
            Type type, DeviceVariant commonType, String isaId, TargetProperties properties) {
        Device device = idsToInstances.get(id);
        if (device == null) {
            device = new Device(id, name, /* aliases */null, type, commonType, isaId, properties);
        }
        return device;
    }

    protected static Device createCustomDevice(String id, String name,
            String familyId, TargetProperties properties) {
        return createInstance(id, name, Type.CUSTOM, DeviceVariant.CUSTOM, familyId, properties);
    }

    protected static Device createGenericDevice(String id, String name, DeviceVariant commonType, String isaId,
            TargetProperties properties) {
        return createInstance(id, name, Type.GENERIC, commonType, isaId, properties);
    }

    protected static Device createLegacyDevice(String id, DeviceVariant commonType, String isaId,
            TargetProperties properties) {
        // A legacy device gets a display name formed from its id through the unknown-device
        // message.
        return createInstance(id, NLS.bind(ProjectCoreMessages.device_unknownDeviceName, id), Type.LEGACY,
                commonType, isaId, properties);
    }

    private final String id;
    private final String name;
    private final Type type;
    private final DeviceVariant commonType;
    /**
     * Not final, because getProperties fills it lazily with an empty bundle when the device was
     * built without one.
     */
    private TargetProperties properties;

    /**
     * The ISA id, kept until resolveReferences turns it into the isa field.
     */
    private final String ref_isaId;
    private ISA isa;

    /**
     * Sets the ISA directly, so resolveReferences skips the lookup by id; isa must not be null,
     * since its id is read first.
     */
    protected Device(String id, String name, String[] aliases, Type type, DeviceVariant commonType, ISA isa,
            TargetProperties properties) {
        this(id, name, aliases, type, commonType, isa.getId(), properties);
        this.isa = isa;
    }

    /**
     * Registers the device in instances, idsToInstances and aliasesToInstances unless its id is
     * already known. For a known id the object is still built but stays out of every registry. For
     * a new id the name must not be null, because it is lower-cased to form an alias key.
     */
    protected Device(String id, String name, String[] aliases, Type type, DeviceVariant commonType, String isaId,
            TargetProperties properties) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.commonType = commonType;
        this.properties = properties;

        ref_isaId = isaId;

        synchronized (Device.class) {
            if (!idsToInstances.containsKey(id)) {
                instances.add(this);
                idsToInstances.put(id, this);
                aliasesToInstances.put(name.toLowerCase(Locale.ENGLISH), this);
                if (aliases != null) {
                    for (String alias : aliases) {
                        aliasesToInstances.put(alias.toLowerCase(Locale.ENGLISH), this);
                    }
                }
            }
        }
    }

    /**
     * Links the device to its ISA and indexes it, returning false when the ISA id does not
     * resolve. On failure the device is removed from instances, idsToInstances and its name key in
     * aliasesToInstances. On success, non-LEGACY devices join familiesToDevices, and every device
     * with a filter key joins the filter index and is registered with Target. LEGACY devices get
     * no filter key, so they join neither.
     */
    protected final boolean resolveReferences() {
        // strongly link to ISA
        if (isa == null)
            isa = ISA.getInstance(ref_isaId);
        if (isa == null) {
            BaseTITracing.traceError("Device.resolveReferences() [{0}] - ISA ''{1}'' not found!", new Object[] {
                    id, ref_isaId });

            instances.remove(this);
            idsToInstances.remove(id);
            aliasesToInstances.remove(name.toLowerCase(Locale.ENGLISH));
        } else {
            // add device to index
            ISAFamily family = getISAFamily();
            synchronized (familiesToDevices) {
                if (getType() != Type.LEGACY) {
                    Set<Device> devices = familiesToDevices.get(family);
                    if (devices == null) {
                        familiesToDevices.put(family, devices = new TreeSet<Device>());
                    }
                    devices.add(Device.this);
                }
            }
            // The filter key may read the FilterString property, so the device's properties must
            // be in place before this call.
            String filterKey = getDeviceIndexFilterKey();
            if (filterKey != null) {
                synchronized (familiesToDeviceIndexes) {
                    Map<String, Set<Device>> deviceIndex = familiesToDeviceIndexes.get(family);
                    if (deviceIndex == null) {
                        familiesToDeviceIndexes.put(family, deviceIndex = new LinkedHashMap<String, Set<Device>>());
                    }
                    Set<Device> devices = deviceIndex.get(filterKey);
                    if (devices == null) {
                        deviceIndex.put(filterKey, devices = new TreeSet<Device>());
                    }
                    devices.add(Device.this);

                    Target.registerTargetFilter(filterKey, Device.this);
                }
            }
        }

        return (isa != null);
    }

    public DeviceVariant toCommonType() {
        return commonType;
    }

    public final boolean isReal() {
        return (type == Type.REAL);
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Device other = (Device) obj;
        return id.equals(other.id);
    }

    @Override
    public int compareTo(Device other) {
        // order by: type > real > name > id
        if (type == other.type) {
            if (isReal() == other.isReal()) {
                String this_name = name;
                String other_name = other.name;

                // sort '+' after letters and pad single-digit Arm numbers
                this_name = this_name.replace('+', '~');
                // '~' has a higher code than any letter or digit, so after the swap "X+" sorts
                // after "XA". Only the sort key changes, not the name.
                other_name = other_name.replace('+', '~');
                // The lookahead pads a single digit only when a non-digit follows it. Arm9E
                // becomes Arm09E and then sorts before Arm11, whose first 1 is followed by a digit
                // and is left alone. A digit at the very end, as in Arm9, is not padded.
                this_name = this_name.replaceAll("Arm(?=\\d\\D)", "Arm0");
                other_name = other_name.replaceAll("Arm(?=\\d\\D)", "Arm0");

                // pad single-digit CortexA numbers
                this_name = this_name.replaceAll("CortexA(?=\\d\\D)", "CortexA0");
                other_name = other_name.replaceAll("CortexA(?=\\d\\D)", "CortexA0");

                int result = this_name.compareToIgnoreCase(other_name);
                if (result != 0)
                    return result;
                // Names that are equal apart from case fall back to the id, so two distinct
                // devices never compare as 0 and both fit in a TreeSet.
                return id.compareTo(other.id);
            } else {
                return isReal() ? 1 : -1;
            }
        } else {
            return type.compareTo(other.type);
        }
    }

    public final String getId() {
        return id;
    }

    public final Type getType() {
        return type;
    }

    public final String getName() {
        return name;
    }

    public final ISA getISA() {
        return isa;
    }

    public final ISAFamily getISAFamily() {
        // Returns null until resolveReferences has found the ISA.
        return isa == null ? null : isa.getFamily();
    }

    /**
     * The Endianness property wins when it parses to non-null. Otherwise the
     * doGetDefaultEndianness hook decides, and by default it takes the first supported type.
     */
    public final Endianness getDefaultEndianness() {
        Endianness endianness = Endianness.fromString(getStringProperty("Endianness"));
        if (endianness != null)
            return endianness;

        return doGetDefaultEndianness();
    }

    protected Endianness doGetDefaultEndianness() {
        Set<Endianness> endiannessTypes = getSupportedEndiannessTypes();
        if (!endiannessTypes.isEmpty()) {
            return endiannessTypes.iterator().next();
        }
        return null;
    }

    /**
     * Parses SupportedEndianness as a comma list in the given order, trimming each token and
     * dropping empty tokens, tokens that parse to null and UNKNOWN. If nothing usable remains, the
     * ISA's list is returned, so the device must then have a resolved ISA.
     */
    public final Set<Endianness> getSupportedEndiannessTypes() {
        String propSupportedEndianness = getStringProperty("SupportedEndianness");
        if (propSupportedEndianness != null) {
            Set<Endianness> supportedEndiannessTypes = new LinkedHashSet<Endianness>();
            for (String token : propSupportedEndianness.split(",")) {
                if (token == null || (token = token.trim()).isEmpty())
                    continue;
                Endianness endianness = Endianness.fromString(token);
                if (endianness != null && endianness != Endianness.UNKNOWN)
                    supportedEndiannessTypes.add(endianness);
            }
            if (!supportedEndiannessTypes.isEmpty()) {
                return supportedEndiannessTypes;
            }
        }

        return getISA().getSupportedEndiannessTypes();
    }

    /**
     * ToolChain.TI and any non-REAL device are always supported. A real device supports another
     * tool chain only if some property name starts with that tool chain's string form, such as
     * GNULinkerCmd when that form is GNU. TICLANG also accepts names starting with LLVM.
     */
    public final boolean hasSupportFor(ToolChain toolChain) {
        if (toolChain == ToolChain.TI) {
            return true;
        }
        if (!isReal()) {
            return true;
        }
        boolean hasToolChainSpecificSettings =
                !getProperties().findAllPropertyNamesMatching(toolChain + ".*").isEmpty();
        if (hasToolChainSpecificSettings)
            return true;

        if (toolChain == ToolChain.TICLANG) {
            hasToolChainSpecificSettings = !getProperties().findAllPropertyNamesMatching("LLVM.*").isEmpty();
            if (hasToolChainSpecificSettings)
                return true;
        }

        return false;
    }

    /**
     * A version is rejected when it is older than the minimum, or when it is not older than the
     * end version; a missing bound is not checked. With minimum 5.0 and end 7.0, 4.9 and 7.0 are
     * rejected, while 5.0 and 6.9 pass.
     */
    public final boolean isSupportedBy(Version codegenToolVersion) {
        Version minCodegenVersion = getMinCodegenToolVersion(codegenToolVersion.toolChain);
        if (minCodegenVersion != null && codegenToolVersion.isOlderThan(minCodegenVersion)) {
            return false;
        }
        Version endCodegenVersion = getEndCodegenToolVersion(codegenToolVersion.toolChain);
        if (endCodegenVersion != null && !codegenToolVersion.isOlderThan(endCodegenVersion)) {
            return false;
        }
        return true;
    }

    /**
     * Reads MinCodegenVersion for ToolChain.TI, and the tool chain name as prefix otherwise, such
     * as GNUMinCodegenVersion. A null tool chain fails here, since name() is then called on it.
     * Without the property the hook decides, and it returns null by default.
     */
    public final Version getMinCodegenToolVersion(ToolChain toolChain) {
        String propMinCodegenVersion = "MinCodegenVersion";
        if (toolChain != ToolChain.TI) {
            propMinCodegenVersion = toolChain.name() + "MinCodegenVersion";
        }

        String prop_minCodegenVersion = getStringProperty(propMinCodegenVersion);
        if (prop_minCodegenVersion != null) {
            return Version.parse(prop_minCodegenVersion);
        }

        return doGetMinCodegenToolVersion(toolChain);
    }

    protected Version doGetMinCodegenToolVersion(ToolChain toolChain) {
        return null;
    }

    /**
     * Uses the same naming as the minimum, EndCodegenVersion or its tool-chain-prefixed form, then
     * the hook.
     */
    public final Version getEndCodegenToolVersion(ToolChain toolChain) {
        String propEndCodegenVersion = "EndCodegenVersion";
        if (toolChain != ToolChain.TI) {
            propEndCodegenVersion = toolChain.name() + "EndCodegenVersion";
        }

        String prop_endCodegenVersion = getStringProperty(propEndCodegenVersion);
        if (prop_endCodegenVersion != null) {
            return Version.parse(prop_endCodegenVersion);
        }

        return doGetEndCodegenToolVersion(toolChain);
    }

    protected Version doGetEndCodegenToolVersion(ToolChain toolChain) {
        return null;
    }

    public final ToolChain getDefaultToolChain() {
        return ToolChain.fromString(getStringProperty("DefaultToolChain"));
    }

    /**
     * Only IsElfDefault equal to true, ignoring case, selects ELF here. False or a missing
     * property leaves the choice to the hook, which gives COFF unless overridden.
     */
    public final OutputFormat getDefaultOutputFormat() {
        Boolean prop_isElf = getBooleanProperty("IsElfDefault");
        if (prop_isElf != null && prop_isElf) {
            return OutputFormat.ELF;
        }

        return doGetDefaultOutputFormat();
    }

    protected OutputFormat doGetDefaultOutputFormat() {
        return OutputFormat.COFF;
    }

    /**
     * Picks the filter group a device appears under: none for LEGACY, device_filter_generic for
     * GENERIC and CUSTOM, then the FilterString property, then the hook's
     * device_filter_unclassified.
     */
    public final String getDeviceIndexFilterKey() {
        if (type == Type.LEGACY) {
            return null;
        }

        if (type == Type.GENERIC || type == Type.CUSTOM) {
            return ProjectCoreMessages.device_filter_generic;
        }

        String prop_filterString = getStringProperty("FilterString");
        if (prop_filterString != null) {
            return prop_filterString;
        }

        return doGetDeviceIndexFilterKey();
    }

    protected String doGetDeviceIndexFilterKey() {
        return ProjectCoreMessages.device_filter_unclassified;
    }

    /**
     * Prefers the device include folder under the base directory when it exists; otherwise it asks
     * the hook, which by default uses the tool's library directory.
     */
    public final IPath getLinkerCommandFileLocation(ProjectAttributes context, CodegenToolDescriptor tool) {
        IPath commonIncludeLocation = getIncludeLocation(context);
        if (commonIncludeLocation != null)
            return commonIncludeLocation;

        return doGetLinkerCommandFileLocation(context, tool);
    }

    protected IPath doGetLinkerCommandFileLocation(ProjectAttributes context, CodegenToolDescriptor tool) {
        return tool.getLibDirectory();
    }

    /**
     * Looks for the base directory, then the family's common type name lower-cased, then the
     * include folder. If that directory is missing, the upper-cased folder is tried, so a common
     * type named Foo tries foo/include and then FOO/include. Returns null when neither exists.
     */
    public final IPath getIncludeLocation(ProjectAttributes context) {
        String includeFolderName = getIncludeFolderName(context);
        String deviceFolderName = getDeviceFolderName();

        IPath baseDir = PathManager.INSTANCE.getCCSBaseDir();
        IPath location = baseDir.append(deviceFolderName).append(includeFolderName);
        if (location.toFile().isDirectory())
            return location;

        // try uppercase deviceFolderName to handle a special case
        deviceFolderName = deviceFolderName.toUpperCase(Locale.ENGLISH);
        location = baseDir.append(deviceFolderName).append(includeFolderName);
        if (location.toFile().isDirectory())
            return location;

        return null;
    }

    /**
     * Uses the same two-step search, lower-case then upper-case, as getIncludeLocation, but for
     * the fixed lib/src folder.
     */
    public final IPath getLibrarySourceLocation() {
        String includeFolderName = "lib/src";
        String deviceFolderName = getDeviceFolderName();

        IPath baseDir = PathManager.INSTANCE.getCCSBaseDir();
        IPath location = baseDir.append(deviceFolderName).append(includeFolderName);
        if (location.toFile().isDirectory())
            return location;

        // try uppercase deviceFolderName to handle a special case
        deviceFolderName = deviceFolderName.toUpperCase(Locale.ENGLISH);
        location = baseDir.append(deviceFolderName).append(includeFolderName);
        if (location.toFile().isDirectory())
            return location;

        return null;
    }

    /**
     * Needs a resolved ISA with a family, because getISAFamily returns null otherwise.
     */
    protected String getDeviceFolderName() {
        return getISAFamily().toCommonType().name().toLowerCase(Locale.ENGLISH);
    }

    protected String getIncludeFolderName(ProjectAttributes context) {
        return "include";
    }

    /**
     * Returns the default linker command file path exactly as written in the properties. Order:
     * null for CUSTOM and LEGACY, then the tool-chain LinkerCmd property, then the first
     * FilesToCopy entry whose file name has the linker command file content type, then
     * LLVMLinkerCmd for TICLANG, and finally the hook unless default device settings are ignored.
     * The context must not be null.
     */
    public final IPath getDefaultLinkerCommandFile(ProjectAttributes context) {
        if ((getType() == Type.CUSTOM) || (getType() == Type.LEGACY))
            return null;

        // A null tool chain is treated like ToolChain.TI and reads the unprefixed names.
        ToolChain toolChain = context.toolChain;
        String propLinkerCMDFile = "LinkerCmd";
        if (toolChain != ToolChain.TI && toolChain != null) {
            propLinkerCMDFile = toolChain.name() + "LinkerCmd";
        }

        // TargetProperties.set(Map) stored the LinkerCmd values with an endianness and
        // output-format condition, so the context decides which value is returned.
        String prop_linkerCmdFile = getStringProperty(propLinkerCMDFile, context);
        if (prop_linkerCmdFile != null) {
            return Path.fromOSString(prop_linkerCmdFile);
        }

        String propFilesToCopy = "FilesToCopy";
        if (toolChain != ToolChain.TI && toolChain != null) {
            propFilesToCopy = toolChain.name() + "FilesToCopy";
        }

        String prop_filesToCopy = getStringProperty(propFilesToCopy, context);
        if (prop_filesToCopy != null) {
            // Each comma-separated token is tried as a plain path. For "a.c, dev.cmd", dev.cmd is
            // returned if only that file name has the linker command file content type.
            for (String token : prop_filesToCopy.split(",")) {
                if (token == null || (token = token.trim()).isEmpty())
                    continue;
                IPath fileToCopy = Path.fromOSString(token);
                if (CommonCorePlugin.isFileOfContentType(fileToCopy.lastSegment(),
                        "com.ti.common.core.linkerCommandFile")) {
                    return fileToCopy;
                }
            }
        }

        if (toolChain == ToolChain.TICLANG) {
            propLinkerCMDFile = "LLVMLinkerCmd";
            prop_linkerCmdFile = getStringProperty(propLinkerCMDFile, context);
            if (prop_linkerCmdFile != null) {
                return Path.fromOSString(prop_linkerCmdFile);
            }
        }

        if (!context.ignoreDefaultDeviceSettings) {
            return doGetDefaultLinkerCommandFile(context);
        } else {
            return null;
        }
    }

    protected IPath doGetDefaultLinkerCommandFile(ProjectAttributes context) {
        return null;
    }

    /**
     * Returns null for CUSTOM and LEGACY. A GENERIC device gets LIB_C at once when the tool chain
     * is ToolChain.TI, automatic library selection is supported and ignoreDefaultCCSSettings is
     * false. Otherwise it tries the tool-chain RTSlib property, then LIB_C under the same tool
     * conditions, then the hook unless default device settings are ignored.
     */
    public final IPath getDefaultRuntimeSupportLibrary(ProjectAttributes context,
            boolean toolSupportsAutoRts) {
        if ((getType() == Type.CUSTOM) || (getType() == Type.LEGACY))
            return null;

        ToolChain toolChain = context.toolChain;
        if (getType() != Type.REAL && toolChain == ToolChain.TI && toolSupportsAutoRts
                && !context.ignoreDefaultCCSSettings) {
            return LIB_C; // TI tools know how to load standard C library
        }

        String propRTSLibFile = "RTSlib";
        if (toolChain != ToolChain.TI && toolChain != null) {
            propRTSLibFile = toolChain.name() + "RTSlib";
        }

        // For REAL devices the RTSlib property is read before the LIB_C fallback, so a
        // device-specific library takes precedence.
        String prop_rtsLibFile = getStringProperty(propRTSLibFile, context);
        if (prop_rtsLibFile != null) {
            return Path.fromOSString(prop_rtsLibFile);
        }

        if (toolChain == ToolChain.TI && toolSupportsAutoRts && !context.ignoreDefaultCCSSettings) {
            return LIB_C; // TI tools know how to load standard C library
        }

        if (!context.ignoreDefaultDeviceSettings) {
            return doGetDefaultRuntimeSupportLibrary(context);
        } else {
            return null;
        }
    }

    protected IPath doGetDefaultRuntimeSupportLibrary(ProjectAttributes context) {
        return null;
    }

    /**
     * Builds a ProjectAttributes context from the configuration and uses the configuration name as
     * the suffix for the configuration-specific property.
     */
    public final List<String> getDefaultCompilerBuildOptions(IConfiguration configuration) {
        ProjectAttributes context = ProjectAttributes.createFrom(configuration);
        return getDefaultCompilerBuildOptions(context, configuration.getName());
    }

    /**
     * Collects the tool-chain property first, such as GNUCompilerBuildOptions for GNU, then the
     * same name with '_' and the configuration name appended, such as
     * GNUCompilerBuildOptions_Debug. For TICLANG with neither present, it tries the LLVM pair and
     * then the GNU pair. Hook options are appended last unless default device settings are
     * ignored. Every value of each property is kept, through getAll.
     */
    public final List<String> getDefaultCompilerBuildOptions(ProjectAttributes context,
            String buildConfigurationName) {
        ToolChain toolChain = context.toolChain;
        String propCompilerBuildOptions = "CompilerBuildOptions";
        if (toolChain != ToolChain.TI && toolChain != null) {
            propCompilerBuildOptions = toolChain.name() + "CompilerBuildOptions";
        }

        List<String> allOptions = new LinkedList<String>();

        // getStringProperties returns null rather than an empty list when default device settings
        // are ignored, hence the null checks.
        List<String> commonOptions = getStringProperties(propCompilerBuildOptions, context);
        if (commonOptions != null) {
            allOptions.addAll(commonOptions);
        }

        List<String> configSpecificOptions =
                getStringProperties(propCompilerBuildOptions + '_' + buildConfigurationName, context);
        if (configSpecificOptions != null) {
            allOptions.addAll(configSpecificOptions);
        }

        // The fallbacks run only when nothing at all was found, so a single TICLANG-specific value
        // suppresses every LLVM and GNU option.
        if (allOptions.isEmpty() && toolChain == ToolChain.TICLANG) {
            propCompilerBuildOptions = "LLVMCompilerBuildOptions";
            commonOptions = getStringProperties(propCompilerBuildOptions, context);
            if (commonOptions != null) {
                allOptions.addAll(commonOptions);
            }

            configSpecificOptions =
                    getStringProperties(propCompilerBuildOptions + '_' + buildConfigurationName, context);
            if (configSpecificOptions != null) {
                allOptions.addAll(configSpecificOptions);
            }

            if (allOptions.isEmpty()) {
                // if no TICLANG specific compiler options, fall back to GNU build options
                propCompilerBuildOptions = ToolChain.GNU.name() + "CompilerBuildOptions";
                commonOptions = getStringProperties(propCompilerBuildOptions, context);
                if (commonOptions != null)
                    allOptions.addAll(commonOptions);

                configSpecificOptions =
                        getStringProperties(propCompilerBuildOptions + '_' + buildConfigurationName, context);
                if (configSpecificOptions != null)
                    allOptions.addAll(configSpecificOptions);
            }
        }

        if (!context.ignoreDefaultDeviceSettings) {
            List<String> subclassSpecificOptions = doGetDefaultCompilerBuildOptions(context);
            if (subclassSpecificOptions != null) {
                allOptions.addAll(subclassSpecificOptions);
            }
        }

        return allOptions;
    }

    protected List<String> doGetDefaultCompilerBuildOptions(ProjectAttributes context) {
        return null;
    }

    public final List<String> getDefaultLinkerBuildOptions(IConfiguration configuration) {
        ProjectAttributes context = ProjectAttributes.createFrom(configuration);
        return getDefaultLinkerBuildOptions(context, configuration.getName());
    }

    /**
     * Collects options the same way as the compiler options, but TICLANG falls back only to the
     * LLVM pair, with no GNU step.
     */
    public final List<String> getDefaultLinkerBuildOptions(ProjectAttributes context,
            String buildConfigurationName) {
        ToolChain toolChain = context.toolChain;
        String propLinkerBuildOptions = "LinkerBuildOptions";
        if (toolChain != ToolChain.TI && toolChain != null) {
            propLinkerBuildOptions = toolChain.name() + "LinkerBuildOptions";
        }

        List<String> allOptions = new LinkedList<String>();

        List<String> commonOptions = getStringProperties(propLinkerBuildOptions, context);
        if (commonOptions != null) {
            allOptions.addAll(commonOptions);
        }

        List<String> configSpecificOptions =
                getStringProperties(propLinkerBuildOptions + '_' + buildConfigurationName, context);
        if (configSpecificOptions != null) {
            allOptions.addAll(configSpecificOptions);
        }

        if (allOptions.isEmpty() && toolChain == ToolChain.TICLANG) {
            propLinkerBuildOptions = "LLVMLinkerBuildOptions";
            commonOptions = getStringProperties(propLinkerBuildOptions, context);
            if (commonOptions != null) {
                allOptions.addAll(commonOptions);
            }

            configSpecificOptions =
                    getStringProperties(propLinkerBuildOptions + '_' + buildConfigurationName, context);
            if (configSpecificOptions != null) {
                allOptions.addAll(configSpecificOptions);
            }
        }

        if (!context.ignoreDefaultDeviceSettings) {
            List<String> subclassSpecificOptions = doGetDefaultLinkerBuildOptions(context);
            if (subclassSpecificOptions != null) {
                allOptions.addAll(subclassSpecificOptions);
            }
        }

        return allOptions;
    }

    protected List<String> doGetDefaultLinkerBuildOptions(ProjectAttributes context) {
        return null;
    }

    public final List<String> getDefaultHexBuildOptions(IConfiguration configuration) {
        ProjectAttributes context = ProjectAttributes.createFrom(configuration);
        return getDefaultHexBuildOptions(context, configuration.getName());
    }

    /**
     * Follows the linker options pattern with no TICLANG fallback: the tool-chain property, its
     * '_' plus configuration form, then the hook.
     */
    public final List<String> getDefaultHexBuildOptions(ProjectAttributes context, String buildConfigurationName) {
        ToolChain toolChain = context.toolChain;
        String propHexBuildOptions = "HexBuildOptions";
        if (toolChain != ToolChain.TI && toolChain != null) {
            propHexBuildOptions = toolChain.name() + "HexBuildOptions";
        }

        List<String> allOptions = new LinkedList<String>();

        List<String> commonOptions = getStringProperties(propHexBuildOptions, context);
        if (commonOptions != null) {
            allOptions.addAll(commonOptions);
        }

        List<String> configSpecificOptions =
                getStringProperties(propHexBuildOptions + '_' + buildConfigurationName, context);
        if (configSpecificOptions != null) {
            allOptions.addAll(configSpecificOptions);
        }

        if (!context.ignoreDefaultDeviceSettings) {
            List<String> subclassSpecificOptions = doGetDefaultHexBuildOptions(context);
            if (subclassSpecificOptions != null) {
                allOptions.addAll(subclassSpecificOptions);
            }
        }

        return allOptions;
    }

    protected List<String> doGetDefaultHexBuildOptions(ProjectAttributes context) {
        return null;
    }

    /**
     * Returns null when EnableHexTool, or its tool-chain-prefixed form, is absent, so callers can
     * tell unset from false. The context only picks the name and is not passed to the lookup.
     */
    public final Boolean getEnableHexTool(ProjectAttributes context) {
        ToolChain toolChain = context.toolChain;
        String propEnableHexTool = "EnableHexTool";
        if (toolChain != ToolChain.TI && toolChain != null) {
            propEnableHexTool = toolChain.name() + "EnableHexTool";
        }
        return getBooleanProperty(propEnableHexTool);
    }

    public final List<String> getDefaultObjcopyBuildOptions(IConfiguration configuration) {
        ProjectAttributes context = ProjectAttributes.createFrom(configuration);
        return getDefaultObjcopyBuildOptions(context, configuration.getName());
    }

    /**
     * Follows the same collection pattern as the hex options, for ObjcopyBuildOptions.
     */
    public final List<String> getDefaultObjcopyBuildOptions(ProjectAttributes context,
            String buildConfigurationName) {
        ToolChain toolChain = context.toolChain;
        String propObjcopyBuildOptions = "ObjcopyBuildOptions";
        if (toolChain != ToolChain.TI && toolChain != null) {
            propObjcopyBuildOptions = toolChain.name() + "ObjcopyBuildOptions";
        }

        List<String> allOptions = new LinkedList<String>();

        List<String> commonOptions = getStringProperties(propObjcopyBuildOptions, context);
        if (commonOptions != null) {
            allOptions.addAll(commonOptions);
        }

        List<String> configSpecificOptions =
                getStringProperties(propObjcopyBuildOptions + '_' + buildConfigurationName, context);
        if (configSpecificOptions != null) {
            allOptions.addAll(configSpecificOptions);
        }

        if (!context.ignoreDefaultDeviceSettings) {
            List<String> subclassSpecificOptions = doGetDefaultObjcopyBuildOptions(context);
            if (subclassSpecificOptions != null) {
                allOptions.addAll(subclassSpecificOptions);
            }
        }

        return allOptions;
    }

    protected List<String> doGetDefaultObjcopyBuildOptions(ProjectAttributes context) {
        return null;
    }

    /**
     * Works like getEnableHexTool: null when unset, and the lookup runs without the context.
     */
    public final Boolean getEnableObjcopyTool(ProjectAttributes context) {
        ToolChain toolChain = context.toolChain;
        String propEnableObjcopyTool = "EnableObjcopyTool";
        if (toolChain != ToolChain.TI && toolChain != null) {
            propEnableObjcopyTool = toolChain.name() + "EnableObjcopyTool";
        }

        return getBooleanProperty(propEnableObjcopyTool);
    }

    public final List<String> getDefaultOptiShareBuildOptions(IConfiguration configuration) {
        ProjectAttributes context = ProjectAttributes.createFrom(configuration);
        return getDefaultOptiShareBuildOptions(context, configuration.getName());
    }

    /**
     * Follows the same collection pattern as the hex options, for OptiShareBuildOptions.
     */
    public final List<String> getDefaultOptiShareBuildOptions(ProjectAttributes context,
            String buildConfigurationName) {
        ToolChain toolChain = context.toolChain;
        String propOptiShareBuildOptions = "OptiShareBuildOptions";
        if (toolChain != ToolChain.TI && toolChain != null) {
            propOptiShareBuildOptions = toolChain.name() + "OptiShareBuildOptions";
        }

        List<String> allOptions = new LinkedList<String>();

        List<String> commonOptions = getStringProperties(propOptiShareBuildOptions, context);
        if (commonOptions != null) {
            allOptions.addAll(commonOptions);
        }

        List<String> configSpecificOptions =
                getStringProperties(propOptiShareBuildOptions + '_' + buildConfigurationName, context);
        if (configSpecificOptions != null) {
            allOptions.addAll(configSpecificOptions);
        }

        if (!context.ignoreDefaultDeviceSettings) {
            List<String> subclassSpecificOptions = doGetDefaultOptiShareBuildOptions(context);
            if (subclassSpecificOptions != null) {
                allOptions.addAll(subclassSpecificOptions);
            }
        }

        return allOptions;
    }

    protected List<String> doGetDefaultOptiShareBuildOptions(ProjectAttributes context) {
        return null;
    }

    /* build steps */
    public final Set<FileToCopyDirective> getFilesToCopyDirective(ProjectAttributes context) {
        // Parses every value of FilesToCopy, or its tool-chain-prefixed form, into directives. The
        // one whose path equals the default linker command file is left out, because
        // getDefaultLinkerCommandFile reports that file. For TICLANG, the LLVMFilesToCopy values
        // are used only when nothing was collected. The LinkedHashSet keeps the directives in
        // first-seen order.
        Set<FileToCopyDirective> files = new LinkedHashSet<FileToCopyDirective>();

        ToolChain toolChain = context.toolChain;
        String propFilesToCopy = "FilesToCopy";
        if (toolChain != ToolChain.TI && toolChain != null) {
            propFilesToCopy = toolChain.name() + "FilesToCopy";
        }

        List<String> prop_allFilesToCopy = getStringProperties(propFilesToCopy, context);
        if (prop_allFilesToCopy != null) {
            for (String prop_filesToCopy : prop_allFilesToCopy) {
                // the default linker command file is excluded
                IPath defaultCMDFile = getDefaultLinkerCommandFile(context);
                for (FileToCopyDirective ftc : FileToCopyDirective.parse(prop_filesToCopy)) {
                    if (ftc.path.equals(defaultCMDFile))
                        continue;

                    files.add(ftc);
                }
            }
        }

        if (files.isEmpty() && (toolChain == ToolChain.TICLANG)) {
            propFilesToCopy = "LLVMFilesToCopy";
            prop_allFilesToCopy = getStringProperties(propFilesToCopy, context);
            if (prop_allFilesToCopy != null) {
                for (String prop_filesToCopy : prop_allFilesToCopy) {
                    IPath defaultCMDFile = getDefaultLinkerCommandFile(context);
                    for (FileToCopyDirective ftc : FileToCopyDirective.parse(prop_filesToCopy)) {
                        if (ftc.path.equals(defaultCMDFile))
                            continue;

                        files.add(ftc);
                    }
                }
            }
        }

        return files;
    }

    /**
     * Returns every matching PreBuildStep value in the order set, or null when default device
     * settings are ignored.
     */
    public final List<String> getPreBuildSteps(ProjectAttributes context) {
        ToolChain toolChain = context.toolChain;
        String propPreBuildStep = "PreBuildStep";
        if (toolChain != ToolChain.TI && toolChain != null) {
            propPreBuildStep = toolChain.name() + "PreBuildStep";
        }
        return getStringProperties(propPreBuildStep, context);
    }

    /**
     * Returns every matching PostBuildStep value in the order set, or null when default device
     * settings are ignored.
     */
    public final List<String> getPostBuildSteps(ProjectAttributes context) {
        ToolChain toolChain = context.toolChain;
        String propPostBuildStep = "PostBuildStep";
        if (toolChain != ToolChain.TI && toolChain != null) {
            propPostBuildStep = toolChain.name() + "PostBuildStep";
        }
        return getStringProperties(propPostBuildStep, context);
    }

    /* project creation */
    public final Set<SlaveProjectDirective> getSlaveProjectsDirective(ProjectAttributes context) {
        // Builds a directive for every property whose name starts with SlaveProject, or with the
        // tool chain name plus SlaveProject. Names with no value for the context and values that
        // parse to null are skipped. The order follows the iteration order of the property
        // HashMap.
        ToolChain toolChain = context.toolChain;
        String propSlaveProject_prefix = "SlaveProject";
        if (toolChain != ToolChain.TI && toolChain != null) {
            propSlaveProject_prefix = toolChain.name() + "SlaveProject";
        }

        Set<SlaveProjectDirective> result = new LinkedHashSet<SlaveProjectDirective>();

        Set<String> propsSlaveProject =
                getProperties().findAllPropertyNamesMatching(propSlaveProject_prefix + ".*");
        for (String propSlaveProject : propsSlaveProject) {
            // These names contain SlaveProject, so get applies no slave-project overrides to them.
            String prop_slaveProject = getStringProperty(propSlaveProject, context);
            if (prop_slaveProject == null)
                continue;

            SlaveProjectDirective spd = SlaveProjectDirective.parse(propSlaveProject, prop_slaveProject);
            if (spd != null) {
                result.add(spd);
            }
        }
        return result;
    }

    /* gallery filters */
    public final Boolean getPromoteSDKExamples() {
        return getBooleanProperty("PromoteSDKExamples");
    }

    /**
     * Parses TemplateFileOverrides as groups split by ';', each a template id and a comma list
     * split at the first ':'. For example, "t1: a.c, b.c; t2: c.c" gives a.c and b.c for t1.
     * Groups without ':' and empty tokens are skipped, and several groups for one id are merged.
     */
    public final Set<IPath> getTemplateFileOverrides(String templateId) {
        Set<IPath> files = new LinkedHashSet<IPath>();

        String propFileOverrides = "TemplateFileOverrides";
        String prop_fileOverrides = getStringProperty(propFileOverrides);
        if (prop_fileOverrides != null) {
            for (String group : prop_fileOverrides.split(";")) {
                String[] pair = group.trim().split(":", 2);
                if (pair.length == 2 && templateId.equals(pair[0].trim())) {
                    for (String token : pair[1].trim().split(",")) {
                        if ((token = token.trim()).isEmpty())
                            continue;

                        files.add(Path.fromOSString(token));
                    }
                }
            }
        }

        return files;
    }

    /**
     * Resolves a path inside the device folder under the base directory, accepting files or
     * directories. It uses the same lower-case then upper-case folder search as getIncludeLocation
     * and returns null when neither exists.
     */
    public final URI resolveLocation(IPath p) {
        String deviceFolderName = getDeviceFolderName();

        IPath baseDir = PathManager.INSTANCE.getCCSBaseDir();
        IPath location = baseDir.append(deviceFolderName).append(p);
        if (location.toFile().exists())
            return CTIProjectCoreUtils.asURI(location);

        // try uppercase deviceFolderName to handle a special case
        deviceFolderName = deviceFolderName.toUpperCase(Locale.ENGLISH);
        location = baseDir.append(deviceFolderName).append(p);
        if (location.toFile().exists())
            return CTIProjectCoreUtils.asURI(location);

        return null;
    }

    /* property bundle */
    protected synchronized TargetProperties getProperties() {
        // Creates the bundle lazily under synchronization, so a device built without properties
        // gets one empty bundle and every lookup on it returns null.
        if (properties == null) {
            properties = new TargetProperties();
        }
        return properties;
    }

    public final String getStringProperty(String name) {
        return getStringProperty(name, null);
    }

    public final String getStringProperty(String name, ProjectAttributes context) {
        return getProperties().get(name, context);
    }

    public final List<String> getStringProperties(String name, ProjectAttributes context) {
        return getProperties().getAll(name, context);
    }

    public final Integer getNumericProperty(String name) {
        return getNumericProperty(name, null);
    }

    /**
     * Parses with Integer.decode, so "0x1F" gives 31, "010" gives 8 as octal and "#10" gives 16; a
     * missing or unparsable value gives null.
     */
    public final Integer getNumericProperty(String name, ProjectAttributes context) {
        String value = getStringProperty(name, context);
        if (value == null)
            return null;
        try {
            return Integer.decode(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public final Boolean getBooleanProperty(String name) {
        return getBooleanProperty(name, null);
    }

    /**
     * A missing value gives null. Any present value other than true, ignoring case, gives false,
     * so "yes" is false.
     */
    public final Boolean getBooleanProperty(String name, ProjectAttributes context) {
        String value = getStringProperty(name, context);
        if (value == null)
            return null;
        else
            return Boolean.parseBoolean(value);
    }
}
