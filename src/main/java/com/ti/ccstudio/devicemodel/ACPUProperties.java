package com.ti.ccstudio.devicemodel;

import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * CPU type property constants.
 */
public abstract class ACPUProperties {

    /** Default endianness of a CPU. */
    public static final String PROP__DEFAULT_ENDIANNESS = "Endianness";

    /**
     * Supported endianess types of a CPU (if different from the defaults
     * for all CPUs of the ISA family that this CPU belongs to).
     */
    public static final String PROP__SUPPORTED_ENDIANNESS = "SupportedEndianness";

    /**
     * Linker command file and its content (can be reference to a global file as well).
     */
    public static final String PROP__LINKER_CMD_FILE = "LinkerCmd";

    /**
     * RTS library (and possible content) to use with this CPU.
     */
    public static final String PROP__RTS_LIB_FILE = "RTSlib";

    /** Flag if the target binary output format supports ELF and it should be used by default. */
    public static final String PROP__IS_ELF = "IsElfDefault";

    /**
     * Minimum required version of the code generation tool for this CPU to work.
     */
    public static final String PROP__MIN_CODEGEN_VERSION = "MinCodegenVersion";

    /**
     * End version of the code generation tool that supports this CPU.
     */
    public static final String PROP__END_CODEGEN_VERSION = "EndCodegenVersion";

    /** Default tool chain for a CPU, e.g. CLANG or GCC. */
    public static final String PROP__DEFAULT_TOOLCHAIN = "DefaultToolChain";

    /** Default compiler build options for a CPU. */
    public static final String PROP__COMPILER_BUILD_OPTIONS = "CompilerBuildOptions";

    /** Default linker build options for a CPU. */
    public static final String PROP__LINKER_BUILD_OPTIONS = "LinkerBuildOptions";

    /** Default value for hex build tool flag. */
    public static final String PROP__ENABLE_HEX_TOOL = "EnableHexTool";
    /** Default build options for the hex build tool. */
    public static final String PROP__HEX_BUILD_OPTIONS = "HexBuildOptions";

    /** Default value for objcopy build tool flag. */
    public static final String PROP__ENABLE_OBJCOPY_TOOL = "EnableObjcopyTool";
    /** Default build options for the objcopy build tool. */
    public static final String PROP__OBJCOPY_BUILD_OPTIONS = "ObjcopyBuildOptions";

    /** Default build options for the optishare build tool. */
    public static final String PROP__OPTISHARE_BUILD_OPTIONS = "OptiShareBuildOptions";

    /**
     * Default files to copy to the CPU's project, and whether to exclude them from build.
     * Format: <path>(|excludeFromBuild)?(,<path>(|excludeFromBuild)?)*
     * Example values:
     * source1
     * source1,source2
     * source1|excludeFromBuild
     * source1,source2,sourceN|excludeFromBuild
     *
     * @see FileToCopyDirective
     */
    public static final String PROP__FILES_TO_COPY = "FilesToCopy";

    /**
     * Pre build steps for this CPU.
     */
    public static final String PROP__PRE_BUILD_STEP = "PreBuildStep";

    /**
     * Post build steps for this CPU.
     */
    public static final String PROP__POST_BUILD_STEP = "PostBuildStep";

    /**
     * Project for a slave CPU that is associated with this CPU.
     *
     * @see SlaveProjectDirective
     */
    public static final String PROP__SLAVE_PROJECT = "SlaveProject";

    /**
     * List of projects, files and folders in the SDK to promote to a workspace in order to make them visible by default.
     */
    public static final String PROP__PROMOTE_SDK_EXAMPLES = "PromoteSDKExamples";

    /**
     * Files (and possible references) overriding other SDK template files.
     */
    public static final String PROP__TEMPLATE_FILE_OVERRIDES = "TemplateFileOverrides";


    /**
     * A structured way to represent a value of the PROP__FILES_TO_COPY property.
     * Can represent a comma-separated list of path elements each of which may have a set of attributes attached to it.
     */
    public static class FileToCopyDirective {

        /** Parse a string such as {@value #PROP__FILES_TO_COPY} */
        public static Set<FileToCopyDirective> parse(String elementList) {

            // LinkedHashSet keeps the order of the list. FileToCopyDirective does not override
            // equals or hashCode, so a path listed twice yields two entries.
            Set<FileToCopyDirective> result = new LinkedHashSet<FileToCopyDirective>();

            // A null list throws here. Elements are separated by commas only, and a path
            // containing a comma cannot be expressed.
            for (String element : elementList.split(",")) {

                if( element==null ) { continue; }
                element = element.trim();
                // Blank elements, as in "a,,b" or a trailing comma, are skipped.
                if( element.isEmpty() ) { continue; }

                // The bar is escaped because split takes a regex. The list is copied into an
                // ArrayList because the list from Arrays.asList is fixed-size and remove(0) on it
                // would throw.
                List<String> attrList = new ArrayList<String>( Arrays.asList(element.split("\\|")) );
                // The first token is the path and the rest are attributes.
                // "src/a.c|excludeFromBuild" gives path "src/a.c" with excludeFromBuild true.
                // Attributes are not trimmed, and unknown ones are ignored.
                String path = attrList.remove(0);
                Set<String> attrs = new HashSet<String>(attrList);

                // The path is read with the separator rules of the host OS.
                result.add(new FileToCopyDirective(
                        Path.fromOSString(path) ,
                        attrs.contains("excludeFromBuild")
                       ));
            } // for elements

            return result;
        }

        /* === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === === */

        public final IPath path;
        public final boolean excludeFromBuild;

        private FileToCopyDirective(IPath path, boolean excludeFromBuild) {
            this.path = path;
            this.excludeFromBuild = excludeFromBuild;
        }
    } // FileToCopyDirective


    /**
     * A structured way to represent a value of the PROP__SLAVE_PROJECT property.
     *
     * Specifies the properties of a slave CPU (its id and associated project)
     * and a set of property overrides for the project of the master CPU.
     */
    public static class SlaveProjectDirective {

        public final String id;
        public final String slaveCpuId;
        public final String projectDescription;
        public final String projectNameSuffix;
        public final String projectRefVariable;
        public final boolean onByDefault;
        public final Map<String,String> propertyOverrides = new HashMap<String, String>();

        /** Parse a string such as {@value #PROP__SLAVE_PROJECT} */
        public static SlaveProjectDirective parse(String id, String attrList) {

            Map<String,String> attrs = new HashMap<String, String>();

            // separate the attribute list into attributes (ignoring escaped semi-colons)
            for (String attr : attrList.split("(?<!\\\\);"))
            {
                // separate each attribute into a key-value pair (a flag is treated as a property with no value)
                String[] pair = attr.trim().split(":",2);

                // A bare flag is stored as "true". A repeated key keeps its last value.
                if( pair.length==1 ) { attrs.put(pair[0], Boolean.TRUE.toString()); }
                if( pair.length==2 ) { attrs.put(pair[0], pair[1]); }
            }

            String slaveCpuId = attrs.get("slaveCpuId");
            String projectDescription = CTIProjectCoreUtils.unquote(attrs.get("projDesc"));
            String projectNameSuffix = CTIProjectCoreUtils.unquote(attrs.get("projNameSuffix"));
            String projectRefVariable = attrs.get("projRefVar");
            // The key turns it on unless its value is "false".
            boolean onByDefault = attrs.containsKey("onByDefault")
                    && !Boolean.FALSE.toString().equalsIgnoreCase(String.valueOf(attrs.get("onByDefault")).trim());

            Map<String, String> propertyOverrides = new HashMap<String, String>();
            for (Map.Entry<String, String> e : attrs.entrySet())
            {
                // A key starting with "@" names a property override for the master CPU's project,
                // with the "@" stripped.
                if( e.getKey().startsWith("@") )
                {
                    String name = e.getKey().substring(1);
                    String value = CTIProjectCoreUtils.unquote(e.getValue());
                    // unescape semi-colons inside the value string
                    value = value.replaceAll("\\\\;", ";");
                    propertyOverrides.put(name, value);
                }
            }

            // Without slaveCpuId there is no directive, and the other attributes are discarded.
            if( slaveCpuId==null ) { return null; }

            return new SlaveProjectDirective(id, slaveCpuId, projectDescription, projectNameSuffix, projectRefVariable, onByDefault, propertyOverrides);
        }

        private SlaveProjectDirective(String id, String slaveCpuId, String projectDescription, String projectNameSuffix, String projectRefVariable, boolean onByDefault, Map<String, String> propertyOverrides) {
            this.id = id;
            this.slaveCpuId = slaveCpuId;
            this.projectDescription = projectDescription;
            this.projectNameSuffix = projectNameSuffix;
            this.projectRefVariable = projectRefVariable;
            this.onByDefault = onByDefault;
            // The overrides are copied into this instance's own map.
            this.propertyOverrides.putAll(propertyOverrides);
        }
    } // SlaveProjectDirective

}
