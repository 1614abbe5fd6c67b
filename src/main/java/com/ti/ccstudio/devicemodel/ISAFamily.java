package com.ti.ccstudio.devicemodel;

import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator;
import com.ti.common.core.ICommonTypes;
import com.ti.common.project.core.Version;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A family instance represents a higher-level grouping and/or branding of
 * certain CPUs.
 */
public final class ISAFamily implements Comparable<ISAFamily>
{
    /** A helper class to parse the build tool name patterns for ISA families and obtain the desired name given a seed + toolchain. */
    private static class ToolNamePattern {

        /**
         * Creates a set of rules for the given (user's) input pattern.
         * Expected pattern format is as follows: {@code toolchain{rules}, toolchain{rules}} or just {@code rules},
         * where rules are {@code pattern(:minVersion)?} separated by semi-colons.
         */
        public ToolNamePattern(String userPattern)
        {
            // process each tool chain-specific rule, e.g. "CLANG{...}, GCC{...}"
            for( String rule : userPattern.split(",") ) {
                // rule = tool chain name { rule-specific name pattern }
                Pattern pattern = Pattern.compile("(\\w+)\\s*\\{(.*)\\}");
                // The whole trimmed part must match "NAME{rules}", as in "CLANG{%_a;%_b:2.0}".
                // Parts that do not match are skipped silently. Because parts are split at commas,
                // a comma inside the braces breaks its rule.
                Matcher matcher = pattern.matcher( rule.trim() );
                // match and proceed
                if( matcher.matches() ) {

                    ICommonTypes.ToolChain toolChain = ICommonTypes.ToolChain.fromString(matcher.group(1));

                    String rulePattern = matcher.group(2).trim();
                    // A later part for the same tool chain replaces an earlier one.
                    map.put(toolChain, decodeRulePattern(rulePattern));

                }
            } // for rules

            // seed rules if none found (that was a plain value)
            if( map.isEmpty() ) {
                // No part had the tool chain form, so the whole string becomes the default rules
                // under the null key.
                map.put(null, decodeRulePattern(userPattern));
            }
        }

        /** Creates and returns a map of version-based rules codified within the supplied rule pattern. */
        private static Map<Version, String> decodeRulePattern(String rulePattern) {
            // rule map, unsorted
            Map<Version,String> ruleMap = new HashMap<Version, String>();
            // final rule map, sorted by version, most recent first
            Map<Version,String> ruleMap_sorted = new LinkedHashMap<Version, String>();
            // parse rules and fill in map
            for( String token : rulePattern.split(";") ) {
                // "{value} : {version}" single rule
                String[] entry = token.trim().split(":",2);
                String pattern = entry[0];
                // A rule without a version gets ZERO and acts as the catch-all.
                Version minVersion = Version.ZERO;
                if( entry.length==2 ) {
                    minVersion = Version.parse( entry[1] );
                }
                // A later rule with the same version replaces an earlier one.
                ruleMap.put(minVersion, pattern);
            }
            // sort the rules, most recent versions first, otherwise they will never be reached
            List<Version> sortedKeys = new LinkedList<Version>(ruleMap.keySet());
            // Sorts newest first, because process returns the first rule whose version the tool
            // meets. "_a;_b:2.0" becomes {2.0:"_b", ZERO:"_a"}.
            Collections.sort(sortedKeys, new Comparator<Version>() {
                @Override public int compare(Version v1, Version v2) {
                    if( v2.isOlderThan(v1) ) { return -1; }
                    if( v1.isOlderThan(v2) ) { return +1; }
                    return 0;
                }
            });
            // fill in the sorted map
            for( Version key : sortedKeys ) {
                ruleMap_sorted.put(key,ruleMap.get(key));
            }
            return ruleMap_sorted;
        }


        /** Returns the version boundaries of the rules for the given tool chain (or the default rules). */
        public Set<Version> getVersionBoundaries(ICommonTypes.ToolChain toolChain) {
            // since this map already has versions as keys, we can use them as set members
            Map<Version,String> ruleMap = map.get(toolChain);
            // fallback to default
            if( ruleMap==null ) {
                // The null key holds the rules that apply to every tool chain.
                ruleMap = map.get(null);
            }

            if( ruleMap==null ) { return null; }

            // This is a live view of the rule map, newest version first, and callers must not
            // modify it.
            return ruleMap.keySet();
        }

        /**
         * Returns the build tool name given its version in order for it to be disambiguated in its parent folder.
         */
        public String process(String seed, Version toolVersion) {

            // Rules for the tool's own chain take precedence over the defaults.
            Map<Version,String> ruleMap = map.get(toolVersion.toolChain);
            // fallback to default
            if( ruleMap==null ) {
                ruleMap = map.get(null);
            }

            if( ruleMap!=null ) {
                for( Map.Entry<Version,String> e : ruleMap.entrySet() )
                {
                    Version minVersion = e.getKey();
                    String pattern     = e.getValue();

                    // if this tool's version is in the desired range, return
                    // previous set have already gone through their checks
                    if( !toolVersion.isOlderThan(minVersion) ) {
                        if( pattern.contains("%") ) {
                            // Every "%" is replaced by the seed, so "x_%" with seed "cl" gives
                            // "x_cl". Without "%", the pattern is appended, giving "cl_b".
                            return pattern.replace("%", seed);
                        }
                        return seed + pattern;
                    }
                }
                // nothing really matched, do nothing
                // -- and leave the value AS IS
            }

            // No rule applies, so the name is returned unchanged.
            return seed;
        }

        /* private stuff */
        private final Map<ICommonTypes.ToolChain,Map<Version,String>> map = new HashMap<ICommonTypes.ToolChain, Map<Version,String>>();
    }


    /**
     * A static list of all ISA families created thus far.
     */
    private final static Set<ISAFamily> instances = new TreeSet<ISAFamily>();

    private final static Map<String,ISAFamily> idsToInstances = new HashMap<String, ISAFamily>();

    /**
     * A later family with the same name replaces an earlier one for lookups by name.
     */
    private final static Map<String,ISAFamily> namesToInstances = new HashMap<String, ISAFamily>();

    /**
     * All known ISA families, including those without real devices.
     */
    /*package*/ static Set<ISAFamily> getAllKnownInstances() {
        synchronized( lock__instances_all ) {
            if( instances_all==null ) {
                DeviceModelLoader.INSTANCE.runModelQuery( new DeviceModelLoader.IModelQuery()
                {
                    @Override
                    public boolean run()
                    {
                        // This is a read-only view, not a copy, so families created later still
                        // appear in it. getInstances, by contrast, returns a fixed snapshot.
                        instances_all = Collections.unmodifiableSet(instances);
                        return true;
                    }
                });
            }
        }
        return instances_all;
    }
    private static Set<ISAFamily> instances_all;

    /**
     * A new String gives a lock object that is not shared with the interned literal used anywhere
     * else.
     */
    private static String lock__instances_all = new String("lock__instances_all");

    /**
     * Returns an unmodifiable set of all ISA families which have one or more real devices,
     * together with their build tool families.<p>
     * The order is based on the {@link Comparable} implementation of this class.
     */
    public static Set<ISAFamily> getInstances()
    {
        synchronized( lock__instances_verified )
        {
            // Computed once and never recomputed. Real devices registered later are not reflected.
            if( instances_verified==null )
            {
                DeviceModelLoader.INSTANCE.runDeviceQuery( new DeviceModelLoader.IModelQuery()
                {
                    @Override public boolean run()
                    {
                        Set<ISAFamily> instances_temp = new LinkedHashSet<ISAFamily>();

                        for (ISAFamily family : instances)
                        {
                            if( !family.hasRealDevices ) { continue; } // none, skip

                            instances_temp.add(family);

                            // The build tool family is included even if it has no real devices. It
                            // keeps the position where it was first added, which may break the
                            // name order.
                            ISAFamily buildToolFamily = getInstance( family.getBuildToolFamilyName() );
                            if( buildToolFamily!=null && buildToolFamily != family ) {
                                instances_temp.add(buildToolFamily);
                            }
                        }

                        instances_verified = Collections.unmodifiableSet(instances_temp);

                        return true;
                    }
                }
                ,true);
            }
        }

        return instances_verified;
    }
    private static Set<ISAFamily> instances_verified;

    private static String lock__instances_verified = new String("lock__instances_verified");


    /** Returns the ISA family identified by the given ID or name, or NULL if no family could be found. */
    public static ISAFamily getInstance(final String id) {

        final Object[] result = new Object[1];

        DeviceModelLoader.INSTANCE.runModelQuery( new DeviceModelLoader.IModelQuery() {
            @Override public boolean run() {
                // Lookup is by id first, then by name.
                result[0] = idsToInstances.get(id);
                if (result[0] == null) {
                    result[0] = namesToInstances.get(id);
                }
                return true;
            }
        });

        return (ISAFamily) result[0];
    }


    protected static ISAFamily createInstance(String id,
                                              String name, String buildToolFamilyName, String buildToolNamePattern,
                                              String binaryParserId,
                                              Set<ICommonTypes.Endianness> endiannessTypes,
                                              Map<ICommonTypes.OutputFormat,String> outputFormats,
                                              String compatibleFamilyId
            )
    {
        synchronized(idsToInstances)
        {
            // A family already registered under this id is returned, and the other arguments are
            // ignored.
            ISAFamily result = idsToInstances.get(id);
            if( result==null )
            {
                result = new ISAFamily(
                        id,
                        name, buildToolFamilyName, buildToolNamePattern,
                        binaryParserId,
                        endiannessTypes,
                        outputFormats,
                        compatibleFamilyId
                        );
            }
            return result;
        }
    }


    /** Sorts the given collection and returns the sorted result */
    public static Set<? extends ISAFamily> sort(Set<? extends ISAFamily> set)
    {
        // List and return
        List<ISAFamily> list = new LinkedList<ISAFamily>(set);
        // Returns a new set in compareTo order and leaves the input set unchanged.
        Collections.sort(list);
        return new LinkedHashSet<ISAFamily>(list);
    }


    /*
     * ======================================================================
     *  Instance
     * ======================================================================
     */
    private final String id;
    private final String name;

    /**
     * The name of the build tool family; defaults to the family name.
     */
    private final String buildToolFamilyName;
    private final ToolNamePattern buildToolNamePattern;

    /** The ID used in the binary parser map to obtain the associated binary parser for this family. */
    private final String binaryParserId;

    /**
     * ID of the compatible family to fall back to.
     */
    private final String compatibleFamilyId;

    private final ICommonTypes.DeviceFamily commonType;

    private final BuildDefinitionsGenerator.ISAFamilyDescriptor descriptor;

    private final Set<ISA> isas = new LinkedHashSet<ISA>();

    private final Set<ICommonTypes.Endianness> supportedEndiannessTypes = new LinkedHashSet<ICommonTypes.Endianness>();

    private final Map<ICommonTypes.OutputFormat,String> supportedOutputFormats = new LinkedHashMap<ICommonTypes.OutputFormat, String>();


    private ISAFamily(String id,
                      String name, String buildToolFamilyName, String buildToolNamePattern,
                      String binaryParserId,
                      Set<ICommonTypes.Endianness> endiannessTypes,
                      Map<ICommonTypes.OutputFormat,String> outputFormats,
                      String compatibleFamilyId)
    {
        this.id = id;
        this.name = name;
        // Without an explicit build tool family name, the family's own name is used.
        this.buildToolFamilyName = (buildToolFamilyName!=null ? buildToolFamilyName : name);
        this.buildToolNamePattern = new ToolNamePattern(buildToolNamePattern);
        this.binaryParserId = binaryParserId;
        this.compatibleFamilyId = compatibleFamilyId;

        if(endiannessTypes!=null) {
            this.supportedEndiannessTypes.addAll(endiannessTypes);
        }

        if( outputFormats!=null ) {
            this.supportedOutputFormats.putAll(outputFormats);
        }

        // pre-compute for optimization
        this.commonType = ICommonTypes.DeviceFamily.fromString(this.id);

        // The descriptor must be built after buildToolFamilyName has received its default.
        this.descriptor = new BuildDefinitionsGenerator.ISAFamilyDescriptor(this.id, this.name, this.buildToolFamilyName);


        // This must come after all fields are set, because the TreeSet compares names on
        // insertion.
        instances.add(this);
        idsToInstances.put(this.id, this);
        namesToInstances.put(this.name, this);

    }


    /** Returns the family ID (unique) of this ISA family. */
    public String getId() {
        return id;
    }

    /** Returns a short description for this ISA family. */
    public String getName() {
        return name;
    }

    public String getNameForDebugger() {
        // MSP432 devices are shown as Arm in the debugger
        String name = getName();
        if( name.equals("MSP432") ) {
            name = "Arm";
        }
        return name;
    }

    /**
     * Returns the build definitions descriptor of this ISA family.
     */
    public BuildDefinitionsGenerator.ISAFamilyDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Returns a set with all version boundaries for the ToolNamePattern concerning the given tool chain.
     */
    public Set<Version> getBuildToolVersionBoundaries(ICommonTypes.ToolChain toolChain) {
        return buildToolNamePattern.getVersionBoundaries(toolChain);
    }

    /**
     * Returns the build tool name given its version in order for it to be disambiguated in its parent folder.
     * <p>Use a percentage sign char '%' to specify the place of the name insertion; otherwise the pattern is appended to the name
     */
    public String getBuildToolName(String buildToolName, Version toolVersion)
    {
        return buildToolNamePattern.process(buildToolName, toolVersion);
    }

    /**
     * Returns the name of the build tool family that this family is associated with.
     */
    public String getBuildToolFamilyName() {
        return buildToolFamilyName;
    }


    /** Returns the set of supported endianness types for this family (empty if not specified). */
    public Set<ICommonTypes.Endianness> getSupportedEndiannessTypes() {
        // Callers receive the internal set itself, not a copy.
        return supportedEndiannessTypes;
    }


    /** Returns the output formats supported by this ISA family, each with its associated suffix string. */
    public Map<ICommonTypes.OutputFormat,String> getSupportedOutputFormats() {
        return supportedOutputFormats;
    }


    /**
     * Returns the ID used in the binary parser map to obtain the associated binary parser for this family.
     */
    public String getBinaryParserId() {
        return binaryParserId;
    }

    /**
     * Returns the compatible family to fall back to, or NULL if none.
     */
    public ISAFamily getCompatibleFamily() {
        if( compatibleFamilyId!=null ) {
            // The family is looked up on every call, so the result is null until a family with
            // that id or name exists.
            return ISAFamily.getInstance(compatibleFamilyId);
        }
        return null;
    }


    /** Returns the common model type for this family. */
    public ICommonTypes.DeviceFamily toCommonType() {
        return commonType;
    }


    @Override
    public String toString() {
        return getName();
    }

    @Override
    /** @return the hash of the ISA family ID */
    public int hashCode()
    {
        return id.hashCode();
    }

    @Override
    /** @return true if (1) it's the same instance (2) or the other ISA family has the same ID */
    public boolean equals(Object obj)
    {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof ISAFamily)) {
            return false;
        }

        final ISAFamily other = (ISAFamily) obj;
        return this.id.equals(other.id);
    }


    @Override
    public int compareTo(ISAFamily other)
    {
        int result = this.name.compareTo(other.name);
        if( result!=0 ) { return result; }

        // The id breaks ties between equal names, so families that share a name all stay in the
        // TreeSet.
        return this.id.compareTo(other.id);
    }


    /* ===== family/device management ===== */

    public Set<? extends ISA> getISAs() {
        return isas;
    }

    /*package*/ void registerISA(ISA isa) {
        this.isas.add(isa);
    }

    /*package*/ void registerRealDevice(RealDevice device) {
        // Only the flag matters here, and the device itself is not kept. ISA.getInstances and
        // getInstances read this flag when they build their caches.
        hasRealDevices = true;
    }

    boolean hasRealDevices;

}
