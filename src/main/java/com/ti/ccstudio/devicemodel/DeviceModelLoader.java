package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.system.setup.SystemSetupReader;
import com.ti.ccstudio.system.setup.SystemSetupReader.Cpu;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.ccstudio.system.setup.SystemSetupWriter.SetupItem;
import com.ti.common.core.ICommonTypes.DeviceVariant;
import com.ti.common.core.ICommonTypes.Endianness;
import com.ti.common.core.ICommonTypes.OutputFormat;
import com.ti.common.core.internal.BaseTITracing;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads the device model from the system setup's device and CPU descriptions.<p>
 * Loading has two phases. The model phase creates the {@link ISAFamily ISA families} and
 * {@link ISA ISAs}; it is cheap and runs on the first {@link #runModelQuery model query}. The device
 * phase creates the {@link RealDevice real devices} of every ISA; it runs once, in the background, and
 * can be cancelled. {@link #runDeviceQuery Device queries} run against the devices loaded so far and
 * may wait for more.
 */
public final class DeviceModelLoader
{
    /**
     * A query run against the loaded model.
     */
    public interface IModelQuery
    {
        /**
         * @return <code>true</code> if the query found what it was looking for; a device query that
         *         is not asked to wait for all devices is run again after further devices are loaded
         *         as long as this returns <code>false</code>.
         */
        boolean run();
    }

    /** Device property holding the ID of the device. */
    private static final String PROP__DEVICE_ID = "id";
    /** Device property holding the part number of the device. */
    private static final String PROP__PART_NUMBER = "partnum";
    /** CPU (or device) property naming the ISA family; defaults to the ISA itself. */
    private static final String PROP__ISA_FAMILY = "IsaFamily";
    private static final String PROP__ISA_FAMILY_NAME = "IsaFamilyName";
    private static final String PROP__BUILD_TOOL_FAMILY = "BuildToolFamily";
    private static final String PROP__BUILD_TOOL_NAME_PATTERN = "BuildToolNamePattern";
    private static final String PROP__BINARY_PARSER_ID = "BinaryParserId";
    /** Comma-separated list of {@code format:suffix} pairs, e.g. {@code ELF:_elf,COFF:}. */
    private static final String PROP__OUTPUT_FORMATS = "OutputFormats";
    private static final String PROP__COMPATIBLE_FAMILY = "CompatibleFamily";
    private static final String PROP__DEVICE_VARIANT = "DeviceVariant";

    /**
     * The one instance of this class.
     */
    public static final DeviceModelLoader INSTANCE = new DeviceModelLoader();

    /**
     * The device and CPU descriptions read from the system setup, indexed for the device model.
     */
    public final SetupModelCache setupModelCache = new SetupModelCache();

    /** Guards the model phase; taken after {@link #deviceLock} when both are needed. */
    private final Object modelLock = new Object();
    private boolean modelLoaded;
    private boolean modelLoading;

    /** Guards the devices; waiters are notified after each ISA's devices have been loaded. */
    private final Object deviceLock = new Object();
    private Thread loaderThread;
    private boolean devicesLoaded;
    private volatile boolean cancelled;

    private DeviceModelLoader()
    {
        // singleton
    }

    /**
     * Starts loading the device model in the background unless it has already been started.
     *
     * @param wait whether to wait until all devices have been loaded (or loading was cancelled)
     */
    public void initialize(boolean wait)
    {
        synchronized( deviceLock )
        {
            startDeviceLoading();
            if( wait ) {
                waitForDevices();
            }
        }
    }

    /**
     * Cancels loading the device model; devices loaded so far stay, and waiting queries are released.
     */
    public void cancelInitialization()
    {
        cancelled = true;
        synchronized( deviceLock )
        {
            deviceLock.notifyAll();
        }
    }

    /**
     * @return <code>true</code> if loading the device model was cancelled.
     */
    public boolean isInitializationCancelled()
    {
        return cancelled;
    }

    /**
     * Runs the given query against the ISA families and ISAs, loading them first if needed.
     */
    public void runModelQuery(IModelQuery query)
    {
        synchronized( modelLock )
        {
            loadModel();
            query.run();
        }
    }

    /**
     * Runs the given query against the devices, starting the device loading if needed.
     *
     * @param waitForAllDevices <code>true</code> to run the query once after all devices have been
     *            loaded; <code>false</code> to run it on the devices loaded so far, and again after
     *            each further batch, until it succeeds or loading ends
     */
    public void runDeviceQuery(IModelQuery query, boolean waitForAllDevices)
    {
        synchronized( deviceLock )
        {
            startDeviceLoading();

            // The loader thread itself never waits for its own progress.
            if( Thread.currentThread() == loaderThread ) {
                query.run();
                return;
            }

            if( waitForAllDevices ) {
                waitForDevices();
                query.run();
                return;
            }

            while( !query.run() && !devicesLoaded && !cancelled ) {
                try {
                    deviceLock.wait();
                } catch( InterruptedException x ) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * @return the properties of the given device: those of its description, overridden by those of
     *         the default CPU for the given ISA. Never <code>null</code>.
     */
    Map<String, String> getTargetProperties(SetupItem si, SetupItem siDelegate, ISA isa)
    {
        Map<String, String> properties = new LinkedHashMap<String, String>( setupModelCache.getDeviceProperties(siDelegate) );
        Cpu cpu = findCPU(si, siDelegate, isa);
        if( cpu != null ) {
            properties.putAll( setupModelCache.getCpuProperties(cpu) );
        }
        return properties;
    }

    /**
     * @return the first CPU of the device that belongs to the given ISA (or one of its sub-ISAs), or
     *         <code>null</code> if there is none.
     */
    Cpu findCPU(SetupItem si, SetupItem siDelegate, ISA isa)
    {
        Set<Cpu> cpus = findAllCPUs(si, siDelegate, isa);
        return cpus.isEmpty() ? null : cpus.iterator().next();
    }

    /**
     * @return all CPUs of the device that belong to the given ISA (or one of its sub-ISAs), in
     *         declaration order. Never <code>null</code>.
     */
    Set<Cpu> findAllCPUs(SetupItem si, SetupItem siDelegate, ISA isa)
    {
        Set<Cpu> result = new LinkedHashSet<Cpu>();
        if( isa == null ) { return result; }

        Set<String> isaIds = new HashSet<String>();
        for( ISA i : isa.getSelfAndSubISAs() ) {
            isaIds.add(i.getId());
        }
        for( Cpu cpu : setupModelCache.getCpus(siDelegate) ) {
            if( isaIds.contains(setupModelCache.getIsaId(siDelegate, cpu)) ) {
                result.add(cpu);
            }
        }
        return result;
    }

    /* ===== model phase ===== */

    /**
     * Creates the ISA families and ISAs described by the CPUs of all devices; runs once. Nested calls
     * made while loading (e.g. reference resolution) return at once.
     */
    private void loadModel()
    {
        if( modelLoaded || modelLoading ) { return; }
        modelLoading = true;
        try {
            Map<String, Map<String, String>> families = new LinkedHashMap<String, Map<String, String>>();
            Map<String, Set<Endianness>> familyEndianness = new HashMap<String, Set<Endianness>>();
            Map<String, String> isasToFamilies = new LinkedHashMap<String, String>();

            for( SetupItem device : setupModelCache.getDevices() ) {
                for( Cpu cpu : setupModelCache.getCpus(device) ) {
                    String isaId = setupModelCache.getIsaId(device, cpu);
                    if( isaId == null ) { continue; }

                    Map<String, String> description = describe(device, cpu);
                    String familyId = description.containsKey(PROP__ISA_FAMILY) ? description.get(PROP__ISA_FAMILY) : isaId;
                    if( !isasToFamilies.containsKey(isaId) ) {
                        isasToFamilies.put(isaId, familyId);
                    }
                    if( !families.containsKey(familyId) ) {
                        families.put(familyId, description);
                        familyEndianness.put(familyId, new LinkedHashSet<Endianness>());
                    }
                    addEndianness(familyEndianness.get(familyId), description.get(ACPUProperties.PROP__DEFAULT_ENDIANNESS));
                    String supported = description.get(ACPUProperties.PROP__SUPPORTED_ENDIANNESS);
                    if( supported != null ) {
                        for( String e : supported.split(",") ) {
                            addEndianness(familyEndianness.get(familyId), e);
                        }
                    }
                }
            }

            for( Map.Entry<String, Map<String, String>> e : families.entrySet() ) {
                String familyId = e.getKey();
                Map<String, String> d = e.getValue();
                String name = d.containsKey(PROP__ISA_FAMILY_NAME) ? d.get(PROP__ISA_FAMILY_NAME) : familyId;
                String pattern = d.containsKey(PROP__BUILD_TOOL_NAME_PATTERN) ? d.get(PROP__BUILD_TOOL_NAME_PATTERN) : "";
                ISAFamily.createInstance(familyId, name, d.get(PROP__BUILD_TOOL_FAMILY), pattern,
                        d.get(PROP__BINARY_PARSER_ID), familyEndianness.get(familyId),
                        parseOutputFormats(d.get(PROP__OUTPUT_FORMATS)), d.get(PROP__COMPATIBLE_FAMILY));
            }

            for( Map.Entry<String, String> e : isasToFamilies.entrySet() ) {
                ISA.createInstance(e.getKey(), e.getKey(), e.getValue(), null, null, null);
            }
            for( ISA isa : ISA.getInstancesKnownSoFar() ) {
                isa.resolveReferences();
            }
        }
        catch( RuntimeException x ) {
            BaseTITracing.traceError( "DeviceModelLoader.loadModel() - {0}", new Object[]{x} );
        }
        finally {
            modelLoading = false;
            modelLoaded = true;
        }
    }

    /** @return the CPU's description with the device's as fallback. */
    private Map<String, String> describe(SetupItem device, Cpu cpu)
    {
        Map<String, String> description = new HashMap<String, String>( setupModelCache.getDeviceProperties(device) );
        description.putAll( setupModelCache.getCpuProperties(cpu) );
        return description;
    }

    private static void addEndianness(Set<Endianness> set, String value)
    {
        Endianness endianness = (value != null ? Endianness.fromString(value.trim()) : null);
        if( endianness != null ) { set.add(endianness); }
    }

    private static Map<OutputFormat, String> parseOutputFormats(String value)
    {
        Map<OutputFormat, String> formats = new LinkedHashMap<OutputFormat, String>();
        if( value == null ) { return formats; }
        for( String token : value.split(",") ) {
            String[] pair = token.trim().split(":", 2);
            OutputFormat format = OutputFormat.fromString(pair[0].trim());
            if( format != null ) {
                formats.put(format, pair.length == 2 ? pair[1].trim() : "");
            }
        }
        return formats;
    }

    /* ===== device phase ===== */

    /** Starts the background loader thread once; the caller holds {@link #deviceLock}. */
    private void startDeviceLoading()
    {
        if( loaderThread != null || cancelled ) { return; }
        loaderThread = new Thread("Device model loader") {
            @Override
            public void run() {
                loadDevices();
            }
        };
        loaderThread.setDaemon(true);
        loaderThread.start();
    }

    /** Waits until all devices are loaded or loading is cancelled; the caller holds {@link #deviceLock}. */
    private void waitForDevices()
    {
        if( Thread.currentThread() == loaderThread ) { return; }
        while( !devicesLoaded && !cancelled ) {
            try {
                deviceLock.wait();
            } catch( InterruptedException x ) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Creates the real devices of every ISA, one ISA at a time, notifying waiting queries after each. */
    private void loadDevices()
    {
        try {
            synchronized( modelLock ) {
                loadModel();
            }
            for( ISA isa : ISA.getInstancesKnownSoFar() ) {
                if( cancelled ) { break; }
                synchronized( deviceLock ) {
                    RealDeviceFactory factory = new RealDeviceFactory(findDeviceVariant(isa), isa.getId(), null);
                    if( factory.resolveReferences() ) {
                        factory.createDeviceDefinitions();
                    }
                    deviceLock.notifyAll();
                }
            }
        }
        catch( RuntimeException x ) {
            BaseTITracing.traceError( "DeviceModelLoader.loadDevices() - {0}", new Object[]{x} );
        }
        finally {
            synchronized( deviceLock ) {
                devicesLoaded = true;
                deviceLock.notifyAll();
            }
        }
    }

    /** @return the variant named by the first description of a CPU of the ISA, else the one named like the ISA. */
    private DeviceVariant findDeviceVariant(ISA isa)
    {
        for( SetupItem device : setupModelCache.getDeviceItems(isa) ) {
            for( Cpu cpu : findAllCPUs(device, device, isa) ) {
                String variant = describe(device, cpu).get(PROP__DEVICE_VARIANT);
                if( variant != null && DeviceVariant.fromString(variant) != null ) {
                    return DeviceVariant.fromString(variant);
                }
            }
        }
        return DeviceVariant.fromString(isa.getId());
    }


    /**
     * Caches what the system setup tells about each device item, and indexes the items by ISA.
     */
    public static final class SetupModelCache
    {
        private Set<SetupItem> devices;
        private final Map<SetupItem, List<Cpu>> cpus = new HashMap<SetupItem, List<Cpu>>();
        private final Map<SetupItem, Map<String, String>> deviceProperties = new HashMap<SetupItem, Map<String, String>>();
        private final Map<Cpu, Map<String, String>> cpuProperties = new HashMap<Cpu, Map<String, String>>();
        private final Map<SetupItem, List<String>> includedDeviceFileNames = new HashMap<SetupItem, List<String>>();
        private Map<String, Set<SetupItem>> isasToDevices;

        private SetupModelCache()
        {
        }

        /** @return all device items of the system setup. */
        synchronized Set<SetupItem> getDevices()
        {
            if( devices == null ) {
                devices = Collections.unmodifiableSet( new LinkedHashSet<SetupItem>(SystemSetupWriter.getInstance().getDevices()) );
            }
            return devices;
        }

        /** @return the CPUs declared by the given device item. */
        synchronized List<Cpu> getCpus(SetupItem device)
        {
            List<Cpu> result = cpus.get(device);
            if( result == null ) {
                cpus.put(device, result = Collections.unmodifiableList(SystemSetupReader.getInstance().getCpus(device)));
            }
            return result;
        }

        /** @return the properties of the given device item. */
        synchronized Map<String, String> getDeviceProperties(SetupItem device)
        {
            Map<String, String> result = deviceProperties.get(device);
            if( result == null ) {
                deviceProperties.put(device, result = Collections.unmodifiableMap(SystemSetupReader.getInstance().getDeviceProperties(device)));
            }
            return result;
        }

        /** @return the properties of the given CPU. */
        synchronized Map<String, String> getCpuProperties(Cpu cpu)
        {
            Map<String, String> result = cpuProperties.get(cpu);
            if( result == null ) {
                cpuProperties.put(cpu, result = Collections.unmodifiableMap(SystemSetupReader.getInstance().getCpuProperties(cpu)));
            }
            return result;
        }

        /**
         * @return the ID of the ISA the CPU belongs to: its {@value ADeviceProperties#PROP__CPU_FAMILY}
         *         property, else that of the device, else the CPU's ISA string.
         */
        String getIsaId(SetupItem device, Cpu cpu)
        {
            String isaId = getCpuProperties(cpu).get(ADeviceProperties.PROP__CPU_FAMILY);
            if( isaId == null ) { isaId = getDeviceProperties(device).get(ADeviceProperties.PROP__CPU_FAMILY); }
            if( isaId == null ) { isaId = cpu.isa; }
            return (isaId == null || isaId.isEmpty()) ? null : isaId;
        }

        /**
         * @return the device items having a CPU of the given ISA or one of its sub-ISAs, including the
         *         items that include such devices. Never <code>null</code>.
         */
        public Set<SetupItem> getDeviceItems(ISA isa)
        {
            Map<String, Set<SetupItem>> index = getIsasToDevices();
            Set<SetupItem> result = new LinkedHashSet<SetupItem>();
            if( isa == null ) { return result; }
            for( ISA i : isa.getSelfAndSubISAs() ) {
                Set<SetupItem> items = index.get(i.getId());
                if( items != null ) { result.addAll(items); }
            }
            return result;
        }

        private synchronized Map<String, Set<SetupItem>> getIsasToDevices()
        {
            if( isasToDevices == null ) {
                Map<String, Set<SetupItem>> index = new HashMap<String, Set<SetupItem>>();
                for( SetupItem device : getDevices() ) {
                    for( String isaId : getIsaIds(device) ) {
                        Set<SetupItem> items = index.get(isaId);
                        if( items == null ) { index.put(isaId, items = new LinkedHashSet<SetupItem>()); }
                        items.add(device);
                    }
                }
                isasToDevices = index;
            }
            return isasToDevices;
        }

        /** @return the ISA IDs of the device's CPUs, or of its included devices' CPUs. */
        private Set<String> getIsaIds(SetupItem device)
        {
            Set<String> isaIds = new LinkedHashSet<String>();
            for( Cpu cpu : getCpus(device) ) {
                String isaId = getIsaId(device, cpu);
                if( isaId != null ) { isaIds.add(isaId); }
            }
            for( String fileName : getIncludedDeviceFileNames(device) ) {
                SetupItem included = SystemSetupWriter.getInstance().findDevice(fileName);
                if( included != null && included != device ) {
                    for( Cpu cpu : getCpus(included) ) {
                        String isaId = getIsaId(included, cpu);
                        if( isaId != null ) { isaIds.add(isaId); }
                    }
                }
            }
            return isaIds;
        }

        /** @return the file names of the device descriptions the given item includes. */
        public synchronized List<String> getIncludedDeviceFileNames(SetupItem si)
        {
            List<String> result = includedDeviceFileNames.get(si);
            if( result == null ) {
                includedDeviceFileNames.put(si, result = Collections.unmodifiableList(SystemSetupReader.getInstance().getIncludedDeviceFileNames(si)));
            }
            return result;
        }

        /** @return the device ID declared by the given item, or <code>null</code>. */
        public String getDeviceId(SetupItem si)
        {
            return getDeviceProperties(si).get(PROP__DEVICE_ID);
        }

        /** @return the part number declared by the given item, or <code>null</code>. */
        public String getDevicePartNumber(SetupItem si)
        {
            return getDeviceProperties(si).get(PROP__PART_NUMBER);
        }

        /** @return <code>true</code> if the CPUs of the given item belong to more than one ISA. */
        public boolean hasHeterogeneousCPUs(SetupItem si)
        {
            Set<String> isaIds = new HashSet<String>();
            for( Cpu cpu : getCpus(si) ) {
                isaIds.add(getIsaId(si, cpu));
            }
            return isaIds.size() > 1;
        }
    }
}
