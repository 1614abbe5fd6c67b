package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.core.ICommonTypes;
import com.ti.common.core.internal.BaseTITracing;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * An ISA entity represents a single CPU or a set of ISAs that can be grouped together under one family.
 *
 * @see ISAFamily
 */
public final class ISA
{
    /**
     * Returns a snapshot of all ISA instances created thus far.
     */
    /*package*/ static Set<ISA> getInstancesKnownSoFar()
    {
        // Copies the set so that later registration or eviction does not change what the caller
        // iterates.
        synchronized(idsToInstances)
        {
            return Collections.unmodifiableSet( new LinkedHashSet<ISA>(instances) );
        }
    }
    /**
     * Filled by the constructor in creation order. resolveReferences removes ISAs whose family
     * cannot be found.
     */
    private static Set<ISA> instances = new LinkedHashSet<ISA>();

    /**
     * Computed on the first getInstances call and never recomputed. ISAs created or families
     * gaining real devices afterwards are not reflected.
     */
    private static Set<ISA> instances_verified;

    /**
     * A new String gives a lock object that is not shared with the interned literal used anywhere
     * else.
     */
    private static String lock__instances_verified = new String("lock__instances_verified");

    /**
     * Returns an unmodifiable set of all ISA instances which are associated
     * with real devices (this explicitly excludes placeholder (or 'pseudo') devices).
     */
    public static Set<ISA> getInstances()
    {
        // The lock makes concurrent first callers wait while a single caller fills the cache.
        synchronized( lock__instances_verified )
        {
            // only perform a single query
            if( instances_verified == null )
            {
                DeviceModelLoader.INSTANCE.runDeviceQuery( new DeviceModelLoader.IModelQuery() {
                    @Override
                    public boolean run() {
                        Set<ISA> instances_temp = new LinkedHashSet<ISA>();

                        synchronized(idsToInstances) {
                            for (ISA isa : instances) {
                                // only ISAs which belong to families having real devices
                                if( isa.family==null || !isa.family.hasRealDevices ) { continue; }
                                instances_temp.add(isa);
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

    private static Map<String,ISA> idsToInstances = new HashMap<String, ISA>();

    /**
     * Returns the ISA instance identified by {@code id}, or NULL if no
     * device/ISA could be found for the supplied ID.
     *
     * @param id This is either an ISA id or a family id/name.
     */
    public static ISA getInstance(final String id)
    {
        // The anonymous query cannot assign a local variable, so it writes its result into this
        // one-element array.
        final Object[] result = new Object[1];

        DeviceModelLoader.INSTANCE.runModelQuery( new DeviceModelLoader.IModelQuery() {
            @Override public boolean run() {
                result[0] = idsToInstances.get(id);
                return true;
            }
            });

        // the given id may also name a family; create an ISA for it then
        if( result[0]==null )
        {
            ISAFamily isaFamily = ISAFamily.getInstance(id);
            if( isaFamily!=null ) { result[0] = createInstance(isaFamily); }
        }

        return (ISA) result[0];
    }


    protected static ISA createInstance(ISAFamily family)
    {
        // Holding the map's lock makes the lookup and the creation one step, so each id gets only
        // one ISA. The constructor registers the new instance.
        synchronized(idsToInstances)
        {
            ISA result = idsToInstances.get(family.getId());
            if( result==null )
            {
                result = new ISA(family);
            }
            return result;
        }
    }

    protected static ISA createInstance(String id,
                                        String name, String familyId, String ssId, String partnumFilter,
                                        Set<ICommonTypes.Endianness> endianness
            )
    {
        synchronized(idsToInstances)
        {
            // An ISA already registered under this id is returned as is, and the other arguments
            // are ignored.
            ISA result = idsToInstances.get(id);
            if( result==null )
            {
                result = new ISA(
                    id,
                    name, familyId, ssId, partnumFilter,
                    endianness
                    );
            }
            return result;
        }
    }


    /*
     * ======================================================================
     *  Instance
     * ======================================================================
     */
    private final String id;
    private final String name;
    private final String partnumFilter;
    private final Set<ICommonTypes.Endianness> supportedEndiannessTypes;

    /** The family this ISA belongs to. */
    private ISAFamily family;

    /** An ID reference to the family which this ISA belongs to. */
    private final String ref_familyId;

    /** An ID reference to the {@link SystemSetupWriter device} that this ISA is associated to. */
    private final String ref_ssId;


    private ISA(ISAFamily family)
    {
        // Both the id and the family reference are the family's id. A null endianness set makes
        // getSupportedEndiannessTypes defer to the family.
        this( family.getId(), family.getName(), family.getId(), null, null, null );
        this.family = family;
    }


    private ISA(String id,
                String name, String familyId, String ssId, String partnumFilter,
                Set<ICommonTypes.Endianness> supportedEndiannessTypes
                )
    {
        this.id = id;
        this.name = name;
        this.partnumFilter = partnumFilter;
        this.supportedEndiannessTypes = supportedEndiannessTypes;

        this.ref_familyId = familyId;
        // Without an explicit setup id, the name is used.
        this.ref_ssId = (ssId!=null ? ssId : name);

        // Registering here is what lets the next createInstance call with the same id find this
        // instance.
        instances.add(this);
        idsToInstances.put(id, this);
    }


    /** The (valid) reference to the family of this ISA must be resolved */
    protected boolean resolveReferences() {

        // ref_familyId may be a family id or a family name. The ISA joins the family's set only
        // when it is resolved here.
        if( family==null ) {
            family = ISAFamily.getInstance(ref_familyId);
            if( family!=null ) { family.registerISA(this); }
        }

        // if not valid, this one cannot be resolved - evict everywhere
        if( family==null ) {
            BaseTITracing.traceError( "ISA.resolveReferences() [{0}] - family ''{1}'' not found!", new Object[]{id,ref_familyId} );
            // The unresolved ISA is dropped from both registries, so later lookups no longer see
            // it.
            instances.remove(this);
            idsToInstances.remove(id);
        }

        // all must be properly resolved
        return (family!=null);
    }

    @Override
    /** @return the hash of the ISA ID */
    public int hashCode()
    {
        // hashCode and equals both use only the id, so the sets keep one ISA per id.
        return id.hashCode();
    }

    @Override
    /** @return true if (1) it's the same instance (2) or the other ISA has the same ID */
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof ISA)) {
            return false;
        }

        final ISA other = (ISA) obj;
        return this.id.equals(other.id);
    }


    @Override
    public String toString() {
        return getId();
    }


    /** Returns the unique identifier of this ISA. */
    public String getId() {
        return id;
    }
    /** Returns a description of this ISA. */
    public String getName() {
        return name;
    }
    /** Returns the setup ID of this ISA (defaults to its name). */
    public String getSSId() {
        return ref_ssId;
    }
    /**
     * Returns the filter string which can be used to
     * access all device instances that this ISA instance represents.
     */
    public String getPartnumFilter()
    {
        return partnumFilter;
    }


    /** Returns the family to which this ISA belongs. */
    public ISAFamily getFamily() {
        return family;
    }

    /**
     * Returns the supported types of endianness for this instance if it defines them,
     * otherwise those of its associated family.
     */
    public Set<ICommonTypes.Endianness> getSupportedEndiannessTypes() {
        if( this.supportedEndiannessTypes!=null ) {
            return this.supportedEndiannessTypes;
        }
        // The family's set is empty when the family declared no endianness.
        return getFamily().getSupportedEndiannessTypes();
    }

    /**
     * Returns an ordered set of setup items with all known connection configs
     * for the given board or device.
     */
    public Set<SystemSetupWriter.SetupItem> getSupportedConnections(SystemSetupWriter.SetupItem boardOrDevice) {
        Set<SystemSetupWriter.SetupItem> connections = new LinkedHashSet<SystemSetupWriter.SetupItem>();
        // Copies into a fresh ordered set, so the caller may modify the result freely.
        connections.addAll( SystemSetupWriter.getInstance().getFilteredListOfConnections(boardOrDevice) );
        return connections;
    }


    /** The set of self+descendants, lazily initialized. */
    private Set<ISA> selfAndSubISAs;

    /**
     * Returns the set of self+descendants ISAs, if any.
     */
    public final synchronized Set<ISA> getSelfAndSubISAs() {
        // Built once under the instance lock. With getSubISAs returning null, the set holds only
        // this ISA.
        if( selfAndSubISAs==null ) {
            selfAndSubISAs = new LinkedHashSet<ISA>();
            selfAndSubISAs.add(this);
            Set<? extends ISA> subtypes = getSubISAs();
            if( subtypes!=null ) {
                selfAndSubISAs.addAll(subtypes);
            }
        }
        return selfAndSubISAs;
    }


    /**
     * Provides a set of strict derivatives of this instance; none by default.
     */
    protected Set<? extends ISA> getSubISAs() {
        return null;
    }

}
