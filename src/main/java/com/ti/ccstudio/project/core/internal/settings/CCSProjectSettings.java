package com.ti.ccstudio.project.core.internal.settings;

import com.ti.ccstudio.core.PathManager;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.ccstudio.project.core.internal.ProjectCorePlugin;
import com.ti.ccstudio.project.core.util.ProjectCoreUtils;
import com.ti.ccstudio.system.setup.SystemSetupWriter;
import com.ti.common.core.ICommonTypes;
import com.ti.common.core.XTIPath;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.internal.events.AProjectStateAdapter;
import com.ti.common.project.core.internal.events.ProjectStateMonitor;
import com.ti.common.project.core.internal.settings.AProjectSettings;
import com.ti.common.project.core.util.CTIProjectCoreUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.IManagedProject;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handling of contents of ".ccsproject" file. Derives from
 * com.ti.common.project.core.internal.settings.AProjectSettings.
 */
public class CCSProjectSettings extends AProjectSettings
{
    /**
     * System setup related constants.
     */
    public static final int CCS_VARIANT_NUMERAL = 0;
    public static final String CCS_VARIANT_NAME = "Eclipse-based";
    public static final Version CCS_VERSION;

    /**
     * Current CCS version derived from the project core bundle version.
     */
    static
    {
        // Platform.getBundle returns null when the bundle is not installed, and class
        // initialization then fails. Only major, minor and micro are used, so any qualifier is
        // dropped. Example: bundle 5.2.1.qualifier with numeral 0 gives 5.2.1.
        org.osgi.framework.Version pluginVersion =
            Platform.getBundle("com.ti.ccstudio.project.core").getVersion();

        // Compose version representation from the bundle version.
        CCS_VERSION = Version.parse(String.format("%d.%d.%d",
            CCS_VARIANT_NUMERAL + pluginVersion.getMajor(),
            pluginVersion.getMinor(), pluginVersion.getMicro()));
    }

    /**
     * Standard CCS ".ccsproject" file name.
     */
    public static final String SETTINGS_FILE_NAME = ".ccsproject"; //$NON-NLS-1$

    /**
     * Project settings related constants.
     */
    private static final String ID__CCS_VARIANT = "ccsVariant"; //$NON-NLS-1$
    private static final String ID__CCS_VERSION = "ccsVersion"; //$NON-NLS-1$
    private static final String ID__DEVICE = "deviceVariant"; //$NON-NLS-1$
    private static final String ID__DEVICE_FAMILY = "deviceFamily"; //$NON-NLS-1$
    private static final String ID__DEVICE_ENDIANESS = "deviceEndianness"; //$NON-NLS-1$
    private static final String ID__CONNECTION = "connection"; //$NON-NLS-1$
    private static final String ID__DEFAULT_CONFIGURATION =
        "defaultConfiguration"; //$NON-NLS-1$
    private static final String ID__CODEGEN_TOOL_VERSION =
        "codegenToolVersion"; //$NON-NLS-1$
    private static final String ID__IS_ELF_FORMAT = "isElfFormat"; //$NON-NLS-1$
    private static final String ID__LINKER_CMD_FILE =
        "linkerCommandFile"; //$NON-NLS-1$
    private static final String ID__RTS = "rts"; //$NON-NLS-1$
    private static final String ID__ORIGIN = "origin"; //$NON-NLS-1$
    private static final String ID__ORIGINAL_NAME =
        "originalName"; //$NON-NLS-1$
    private static final String ID__TEMPLATE_PROPERTIES =
        "templateProperties"; //$NON-NLS-1$
    private static final String ID__FILES_TO_OPEN = "filesToOpen"; //$NON-NLS-1$
    private static final String ID__IS_TARGET_MANUAL =
        "isTargetManual"; //$NON-NLS-1$
    private static final String ID__CREATE_SLAVE_PROJECTS =
        "createSlaveProjects"; //$NON-NLS-1$
    private static final String ID__IGNORE_DEFAULT_DEVICE_SETTINGS =
        "ignoreDefaultDeviceSettings"; //$NON-NLS-1$

    private static final String ID__IGNORE_DEFAULT_CCS_SETTINGS =
        "ignoreDefaultCCSSettings"; //$NON-NLS-1$

    private static final String ID__DECLARED_IMPORTS = "declaredImports"; //$NON-NLS-1$
    private static final String ID__DEFINED_EXPORTS = "definedExports"; //$NON-NLS-1$
    private static final String ID__SOURCE_LOOKUP_PATH =
        "sourceLookupPath"; //$NON-NLS-1$

    /**
     * Static singleton container instance.
     */
    public static final CCSProjectSettings INSTANCE =
        new CCSProjectSettings();

    /**
     * Per-project cache of settings map descriptors.
     */
    private final Map<IProject, Map<String, String>> cache =
        new HashMap<IProject, Map<String,String>>();

    /**
     * Registers a listener dropping cached settings of unloaded projects.
     */
    protected CCSProjectSettings()
    {
        // Without this listener an unloaded project would keep its map in the cache. A reload
        // would then serve the old values instead of rereading the file.
        ProjectStateMonitor.INSTANCE.addListener(new AProjectStateAdapter()
        {
            public void onProjectUnloaded(IProject project)
                throws CoreException
            {
                synchronized (CCSProjectSettings.this)
                {
                    cache.remove(project);
                }
            }
        });
    }

    /**
     * Raw CCS version tagging for a specified <code>project</code>.
     *
     * @param project Project intended for taging.
     */
    public static void tagWithCurrentCCSVersion(IProject project)
    {
        // Both tags are only cached here. The caller has to call saveSettings to write them to the
        // file.
        INSTANCE.set(project, ID__CCS_VARIANT, composeCurrentCCSVariantTag(),
            false);
        INSTANCE.set(project, ID__CCS_VERSION, CCS_VERSION.toString(), false);
    }

    /**
     * Finds variant tag of CCS used for last modification of a
     * specified <code>project</code>.
     *
     * @param project Concerned project.
     * @return CCS variant tag of the <code>project</code> or the tag of the
     *         current CCS when none was recorded.
     */
    public String getCCSVariantTag(IProject project)
    {
        String variant = get(project, ID__CCS_VARIANT);

        // A project with no recorded variant is treated as tagged by the running variant.
        if (variant == null)
        {
            variant = composeCurrentCCSVariantTag();
        }

        return variant;
    }

    /**
     * Composes the tag of the active CCS.
     *
     * @return CCS variant tag composed from the current running CCS.
     */
    public static String composeCurrentCCSVariantTag()
    {
        // The format is numeral:name, for example "0:Eclipse-based". Both extract methods split it
        // at the first ':'.
        return String.format("%d:%s", CCS_VARIANT_NUMERAL, //$NON-NLS-1$
            CCS_VARIANT_NAME);
    }

    /**
     * Extracts variant numeral from the <code>ccsVariantTag</code>.
     *
     * @param ccsVariantTag Variant tag.
     * @return Numeral preceding the ':' separator.
     */
    public static int extractCCSVariantNumeral(String ccsVariantTag)
    {
        // The tag must contain ':' with a number before it. Without ':', substring is asked for
        // index -1 and throws, and a non-numeric prefix makes parseInt throw.
        return Integer.parseInt(
            ccsVariantTag.substring(0, ccsVariantTag.indexOf(':')));
    }

    /**
     * Extracts variant name from the <code>ccsVariantTag</code>.
     *
     * @param ccsVariantTag Variant tag.
     * @return Extracted name of the variant.
     */
    public static String extractCCSVariantName(String ccsVariantTag)
    {
        // Without a ':' the whole tag is returned as the name.
        return ccsVariantTag.substring(ccsVariantTag.indexOf(':') + 1);
    }

    /**
     * Finds version descriptor of CCS used for last modification of a
     * specified <code>project</code>.
     *
     * @param project Concerned project.
     * @return Version of the <code>project</code> or older version among
     *         versions of managed build systems among <code>project</code>'s
     *         configurations. Returns <i>4.0.0</i> value when no version tag
     *         can be found.
     */
    public Version getCCSVersionTag(IProject project)
    {
        Version version;

        // Try to find project's own version.
        if ((version = Version.parse(get(project, ID__CCS_VERSION))) == null)
        {
            // This is reached only when the project has no parseable version of its own.
            IManagedProject mProject =
                CTIProjectCoreUtils.getManagedProject(project);

            // None found -> look through project's configurations.
            if (mProject != null)
            {
                Version oldestMBSVersion = null;
                Version mbsVersion;

                for (IConfiguration configuration :
                     mProject.getConfigurations())
                {
                    mbsVersion =
                        ProjectCoreUtils.getCCSMBSVersionTag(configuration);

                    // Configurations without an MBS version tag are skipped, and the oldest tag
                    // among the rest wins.
                    if ((mbsVersion != null) &&
                        ((oldestMBSVersion == null) ||
                         (mbsVersion.isOlderThan(oldestMBSVersion))))
                    {
                        oldestMBSVersion = mbsVersion;
                    }
                }

                version = oldestMBSVersion;
            }
        }

        // This also covers a project with no managed project, or one where no configuration is
        // tagged.
        if ((version == null) || (version == Version.ZERO))
        {
            version = Version.parse("4.0.0"); //$NON-NLS-1$
        }

        return version;
    }

    /**
     * Adjusts a CCS version tag by subtracting the numeral of the associated
     * CCS variant from its major number.
     *
     * @param  ccsVersionTag Raw version tag acquired from the project's
     *         settings files.
     * @param  ccsVariantTag Associated variant of CCS.
     * @return Adjusted version tag.
     *
     * @see #getCCSVersionTag(IProject)
     * @see #getCCSVariantTag(IProject)
     */
    public static Version getAdjustedCCSVersion(Version ccsVersionTag,
        String ccsVariantTag)
    {
        // This reverses the numeral added to the major number in the static block. Example: tag
        // 5.2.1 with variant "0:Eclipse-based" gives 5.2.1, while a variant numeral of 2 would
        // give 3.2.1.
        return Version.parse(
            String.format("%d.%d.%d", //$NON-NLS-1$
                (ccsVersionTag.major -
                 extractCCSVariantNumeral(ccsVariantTag)),
            ccsVersionTag.minor, ccsVersionTag.micro));
    }

    /**
     * Gets origin of specified comming from <code>project</code>'s settings.
     *
     * @param project Container of the settings.
     * @return Absolute path of origin directory or <code>null</code> when the
     *         property was never asigned.
     */
    public static String getOrigin(IProject project)
    {
        return INSTANCE.get(project, ID__ORIGIN);
    }

    /**
     * Sets origin of specified comming from <code>project</code>'s settings.
     *
     * @param  project Container of the settings.
     * @param  value Absolute path to the origin or <code>null</code> when
     *         there was no origin involved.
     * @param  saveImmediately Flag to turn on/off immediate save.
     * @return <code>True</code> when the setting was modified (possibly
     *         containing project was saved).
     */
    public static boolean setOrigin(
        IProject project, String value, boolean saveImmediately)
    {
        String valueString = null;

        // An origin equal to the project's own location is stored as null, which erases the
        // property, so getOrigin returns null in that case.
        if ((value != null) && !value.equals(project.getLocation().toString()))
        {
            valueString = value;
        }

        return INSTANCE.set(project, ID__ORIGIN, valueString, saveImmediately);
    }

    /**
     * Gets name of the project that was imported. The result may not be valid
     * when the ID is obtained on projects that were successfully imported.
     *
     * @param project Container of the settings.
     * @return Original name of the project being imported (may not be valid) or
     *         <code>null</code> when the property was never asigned.
     */
    public static String getOriginalName(IProject project)
    {
        return INSTANCE.get(project, ID__ORIGINAL_NAME);
    }

    /**
     * Set name of the project that was imported. The result may not be valid
     * when the ID is obtained on projects that were successfully imported.
     *
     * @param  project Container of the settings.
     * @param  value Original name of the project being imported (may not be
     *         valid) or <code>null</code> when none was set.
     * @param  saveImmediately Flag to turn on/off immediate save.
     * @return <code>True</code> when the setting was modified (possibly
     *         containing project was saved).
     */
    public static boolean setOriginalName(
        IProject project, String value, boolean saveImmediately)
    {
        return INSTANCE.set(project, ID__ORIGINAL_NAME, value,
            saveImmediately);
    }

    /**
     * Gets selected device variant.
     *
     * @param project Container of the settings.
     * @return Shortcut notation of the device variant or <code>null</code> when
     *         the property was never asigned.
     */
    public static String getDevice(IProject project)
    {
        return INSTANCE.get(project, ID__DEVICE);
    }

    /**
     * Sets selected device variant into the <code>project</code> settings.
     *
     * @param  project Container of the settings.
     * @param  value Shortcut notation of the variant or <code>null</code>
     *         when there was no device variant associated.
     * @param  saveImmediately Flag to turn on/off immediate save.
     * @return <code>True</code> when the setting was modified (possibly
     *         containing project was saved).
     */
    public static boolean setDevice(IProject project, String value,
        boolean saveImmediately)
    {
        return INSTANCE.set(project, ID__DEVICE, value, saveImmediately);
    }

    /**
     * Gets selected device family.
     *
     * @param project Container of the settings.
     * @return Shortcut notation of the device family or <code>null</code> when
     *         the property was never asigned.
     */
    public static ISAFamily getISAFamily(IProject project)
    {
        return ISAFamily.getInstance(INSTANCE.get(project, ID__DEVICE_FAMILY));
    }

    /**
     * Sets selected device family into the <code>project</code> settings.
     *
     * @param  project Container of the settings.
     * @param  family Shortcut notation of the family or
     *         <code>null</code> when there was no device family associated.
     * @param  saveImmediately Flag to turn on/off immediate save.
     * @return <code>True</code> when the setting was modified (possibly
     *         containing project was saved).
     */
    public static boolean setISAFamily(IProject project, ISAFamily family,
        boolean saveImmediately)
    {
        return INSTANCE.set(project, ID__DEVICE_FAMILY,
            (family != null) ? family.getId() : null, saveImmediately);
    }

    /**
     * Gets information about assigned connection.
     *
     * @param project Container of the settings.
     * @return Selected connection information or <code>null</code> when none is
     *         selected or setup file could not be found.
     */
    public static SystemSetupWriter.SetupItem getConnection(IProject project)
    {
        // Compose absolute path to the connection setup file.
        String connectionFilePath = PathManager.toAbsolute(
            INSTANCE.get(project, ID__CONNECTION),
            PathManager.INSTANCE.getCCSBaseDir());

        // Find out the corresponding setup.
        return SystemSetupWriter.getInstance().findConnection(
            connectionFilePath);
    }

    /**
     * Sets selected connection to the <code>project</code>'s settings.
     *
     * @param  project Container of the settings.
     * @param  connection Selected connection information or <code>null</code>
     *         when none was assigned.
     * @param  saveImmediately Flag to turn on/off immediate save.
     * @return <code>True</code> when the setting was modified (possibly
     *         containing project was saved).
     */
    public static boolean setConnection(IProject project,
        SystemSetupWriter.SetupItem connection, boolean saveImmediately)
    {
        // The path is stored relative to the CCS base directory. getConnection resolves it against
        // the same directory, so both sides must use that base.
        String connectionFilePath = (connection == null) ? null :
            PathManager.toRelative(connection.fileName,
                PathManager.INSTANCE.getCCSBaseDir());

        return INSTANCE.set(project, ID__CONNECTION, connectionFilePath,
            saveImmediately);
    }

    /**
     * Gets project's default build configuration.
     *
     * @param  project Container of the settings.
     * @return Selected build configuration or <code>null</code> when none is
     *         selected or no settings could be found.
     */
    public static IConfiguration getDefaultBuildConfiguration(IProject project)
    {
        // The default configuration is stored and looked up by name only.
        return CTIProjectCoreUtils.findBuildConfigurationByName(
            INSTANCE.get(project, ID__DEFAULT_CONFIGURATION), project);
    }

    /**
     * Sets the project's default build configuration.
     *
     * @param  project Container of the settings.
     * @param  configuration Named default configuration or <code>null</code>
     *         in case of no default configuration.
     * @param  saveImmediately Flag to turn on/off immediate save.
     * @return <code>True</code> when the setting was modified (possibly
     *         containing project was saved).
     */
    public static boolean setDefaultBuildConfiguration(IProject project,
        IConfiguration configuration, boolean saveImmediately)
    {
        return INSTANCE.set(project, ID__DEFAULT_CONFIGURATION,
            (configuration != null) ? configuration.getName() : null,
            saveImmediately);
    }

    /**
     * Gets project's target endianness.
     *
     * @param project Container of the settings.
     * @return Endianness definition or <code>null</code> when it was not tagged
     *         into <code>project</code>'s settings.
     */
    public static ICommonTypes.Endianness getEndianness(IProject project)
    {
        return ICommonTypes.Endianness.fromString(
            INSTANCE.get(project, ID__DEVICE_ENDIANESS));
    }

    /**
     * Sets project's target endianness.
     *
     * @param  project Container of the settings.
     * @param  value Endianness definition or <code>null</code> when it should
     *         be deleted from settings.
     * @param  saveImmediately Flag to turn on/off immediate save.
     * @return <code>True</code> when the setting was modified (possibly
     *         containing project was saved).
     */
    public static boolean setEndianness(IProject project,
        ICommonTypes.Endianness value, boolean saveImmediately)
    {
        return INSTANCE.set(project, ID__DEVICE_ENDIANESS,
            (value != null) ? value.toString() : null, saveImmediately);
    }

    /**
     * Tells whether the <code>project</code> was tagged with codegen tool
     * version or not.
     *
     * @param  project Container of the settings.
     * @return Codegen tools version tag or <code>null</code> when none was
     *         tagged onto the <code>project</code>.
     */
    public static String getCodegenToolVersion(IProject project)
    {
        return INSTANCE.get(project, ID__CODEGEN_TOOL_VERSION);
    }

    /**
     * Sets tag of codegen tool version onto the <code>project</code>.
     *
     * @param  project Container of the settings.
     * @param  value Version tag or <code>null</code> when it should be deleted
     *         from settings.
     * @param  saveImmediately Flag to turn on/off immediate save.
     * @return <code>True</code> when the setting was modified (possibly
     *         containing project was saved).
     */
    public static boolean setCodegenToolVersion(IProject project, String value,
        boolean saveImmediately)
    {
        return INSTANCE.set(project, ID__CODEGEN_TOOL_VERSION, value,
            saveImmediately);
    }

    /**
     * Tells whether project uses ELF format object files or not.
     *
     * @param  project Container of the settings.
     * @return Associated target type flag.
     */
    public static String isElfFormat(IProject project)
    {
        // Returns the stored text, "true" or "false" as written by setIsElfFormat, or null when it
        // was never set.
        return INSTANCE.get(project, ID__IS_ELF_FORMAT);
    }

    /**
     * Sets flag that tells whether project is targetted for ELF format or not.
     *
     * @param  project Container of the settings.
     * @param  value Target file graph flag.
     * @param  saveImmediately Flag to turn on/off immediate save.
     * @return <code>True</code> when the setting was modified (possibly
     *         containing project was saved).
     */
    public static boolean setIsElfFormat(IProject project, boolean value,
        boolean saveImmediately)
    {
        return INSTANCE.set(project, ID__IS_ELF_FORMAT,
            Boolean.toString(value), saveImmediately);
    }

    /**
     * Asks to know what is the name of currently registered active linker
     * command file name.
     *
     * @param  project Container of the settings.
     * @return Name of the currently used linker command file or
     *         <code>Path.EMPTY</code> when there is none assigned.
     */
    public static IPath getLinkerCommandFile(IProject project)
    {
        String pathString = INSTANCE.get(project, ID__LINKER_CMD_FILE);

        if (pathString == null)
        {
            return Path.EMPTY;
        }

        IPath path = Path.fromOSString(pathString);

        if (path.isEmpty())
        {
            return Path.EMPTY;
        }

        // Only the file name is returned, even when the stored string holds a longer path.
        return Path.fromOSString(path.lastSegment());
    }

    /**
     * Associates a linker command file with a <code>project</code>.
     *
     * @param  project Container of the settings.
     * @param  path Path to the file (only its last segment is stored)
     *         or <code>null</code> when no file is used.
     * @param  saveImmediately Flag to turn on/off immediate save.
     * @return <code>True</code> when the setting was modified (possibly
     *         containing project was saved).
     */
    public static boolean setLinkerCommandFile(IProject project, IPath path,
        boolean saveImmediately)
    {
        String valueString = null;

        if ((path != null) && !path.isEmpty())
        {
            // Only the last segment is stored; the directory part is dropped.
            valueString = path.lastSegment();
        }

        return INSTANCE.set(project, ID__LINKER_CMD_FILE, valueString,
            saveImmediately);
    }

    /**
     * Gets the path of active RTS library.
     *
     * @param project Container of the settings.
     * @return Path to the currently used RTS library or
     *         <code>Path.EMPTY</code> when there is none assigned.
     */
    public static IPath getRTSLibrary(IProject project)
    {
        String pathString = INSTANCE.get(project, ID__RTS);

        if (pathString == null)
        {
            return Path.EMPTY;
        }

        return Path.fromOSString(pathString);
    }

    /**
     * Associates an RTS library with a <code>project</code>.
     *
     * @param  project Container of the settings.
     * @param  path Absolute path to the RTS library or <code>null</code> when
     *         no library is used.
     * @param  saveImmediately Flag to turn on/off immediate save.
     * @return <code>True</code> when the setting was modified (possibly
     *         containing project was saved).
     */
    public static boolean setRTSLibrary(IProject project, IPath path,
        boolean saveImmediately)
    {
        return INSTANCE.set(project, ID__RTS,
            (path != null) ? path.toString() : null,
            saveImmediately);
    }

    /**
     * Gets collection of files to open after project was imported.
     *
     * @param  project Container of the settings.
     * @return Collection of resources to open.
     */
    public static Set<IFile> getFilesToOpen(IProject project)
    {
        String valueString = INSTANCE.get(project, ID__FILES_TO_OPEN);

        if (valueString == null)
        {
            return Collections.emptySet();
        }

        Set<IFile> value = new LinkedHashSet<IFile>();

        // Entries are comma-separated project-relative paths. Files that no longer exist in the
        // project are left out, so the result can be smaller than what was stored.
        for (String entry : valueString.split(",")) //$NON-NLS-1$
        {
            if ((entry != null) &&
                !(entry = entry.trim()).isEmpty())
            {
                IFile file = project.getFile(Path.fromOSString(entry));

                if (file.exists())
                {
                    value.add(file);
                }
            }
        }

        return value;
    }

    /**
     * Sets the collection of files to open after project has been imported.
     *
     * @param  project Container of the settings.
     * @param  files List of resources to open or <code>null</code> to clean.
     * @param  saveImmediately Flag to turn on/off immediate save.
     * @return <code>True</code> when the setting was modified (possibly
     *         containing project was saved).
     */
    public static boolean setFilesToOpen(IProject project, Set<IFile> files,
        boolean saveImmediately)
    {
        String valueString = null;

        if (files != null)
        {
            StringBuilder sb = new StringBuilder();

            for (IFile file : files)
            {
                // Paths are stored relative to the project, matching project.getFile in
                // getFilesToOpen. An empty set stores an empty string, which reads back as an
                // empty set.
                sb.append(file.getProjectRelativePath().toString() + ',');
            }

            if (sb.length() >= 1)
            {
                sb.setLength(sb.length() - 1);
            }

            valueString = sb.toString();
        }

        return INSTANCE.set(project, ID__FILES_TO_OPEN, valueString,
            saveImmediately);
    }

    /**
     * Tells whether the target device specific settings are manual (tagged by
     * user) or which were automatically detected.
     *
     * @param  project Container of the settings.
     * @return <code>True</code> when the specific target device settings were
     *         manually adjusted.
     */
    public static boolean isTargetConfigurationManual(IProject project)
    {
        // An absent property parses as false.
        return Boolean.parseBoolean(INSTANCE.get(
            project, ID__IS_TARGET_MANUAL));
    }

    /**
     * Sets software holder's flag tellin whether target device specific
     * settings are manual or not.
     *
     * @param  project Container of the settings.
     * @param  isManual The flag indicating that specific settings are manual.
     * @return <code>True</code> when the setting was modified (possibly
     *         containing project was saved).
     */
    public static boolean setIsTargetConfigurationManual(IProject project,
        boolean isManual)
    {
        // This setter always saves at once; it has no saveImmediately flag.
        return INSTANCE.set(
            project, ID__IS_TARGET_MANUAL, Boolean.toString(isManual), true);
    }

    /**
     * Find out which projects should be created as slave projects.
     *
     * @param  project Container of the settings.
     * @return Collection of slave project names that should be created under
     *         given <code>project</code>.
     */
    public static Set<String> getCreateSlaveProjects(IProject project)
    {
        // Returns null, not an empty set, when the property was never set.
        return INSTANCE.getSet(project, ID__CREATE_SLAVE_PROJECTS, true);
    }

    /**
     * Create list of slave projects that are to be created under given
     * <code>project</code>.
     *
     * @param  project Container of the settings.
     * @param  directives List of directives for slave projects or
     *         <code>null</code> when registered list should be erased.
     * @return <code>True</code> when the setting was modified (possibly
     *         containing project was saved).
     */
    public static boolean setCreateSlaveProjects(IProject project,
        Set<String> directives)
    {
        return INSTANCE.set(
            project, ID__CREATE_SLAVE_PROJECTS, directives, true);
    }

    /**
     * Get family instance of the <code>project</code>.
     *
     * @param  project Container of the settings.
     * @return Associated device family.
     */
    public ICommonTypes.DeviceFamily getDeviceFamily(IProject project)
    {
        ISAFamily isaFamily = getISAFamily(project);

        return (isaFamily != null) ? isaFamily.toCommonType() : null;
    }

    /**
     * Get collection of template properties.
     *
     * @param  project Container of the settings.
     * @return Collection or properties as specified by used project template
     *         or an empty map when such were never obtained for the
     *         <code>project</code>.
     */
    public Map<String, String> getTemplateProperties(IProject project)
    {
        // An absent property gives an immutable empty map.
        return getMap(project, ID__TEMPLATE_PROPERTIES);
    }

    /**
     * Set collection of template properties as associated with a project.
     *
     * @param  project Container of the settings.
     * @param  value The map of general properties required by project templates
     *         or <code>null</code> to clean the property.
     * @return <code>True</code> when the setting was modified (possibly
     *         containing project was saved).
     */
    public boolean setTemplateProperties(IProject project,
        Map<String, String> value)
    {
        return set(project, ID__TEMPLATE_PROPERTIES, value, true);
    }

    /**
     * Tells whether device selection wizard should use specialized templates
     * or use generic enes.
     *
     * @param  project Container of the settings.
     * @return <code>True</code> when generic device settings are required over
     *         default specialized ones given by the device itself.
     */
    public boolean getIgnoreDefaultDeviceSettings(IProject project)
    {
        return Boolean.parseBoolean(get(project,
            ID__IGNORE_DEFAULT_DEVICE_SETTINGS));
    }

    /**
     * Set flag instructing that device adapters should use generic device
     * configuration templates.
     *
     * @param  project Container of the settings.
     * @param  value Flag instructing about default/specialized settings.
     * @return <code>True</code> when the setting was modified (possibly
     *         containing project was saved).
     */
    public boolean setIgnoreDefaultDeviceSettings(IProject project,
        boolean value)
    {
        return set(
            project, ID__IGNORE_DEFAULT_DEVICE_SETTINGS, Boolean.toString(
            value), true);
    }

    /**
     * Tells whether get get default CCS specific settings.
     *
     * @param  project Container of the settings.
     * @return <code>True</code> when generic CCS settings should be applied.
     */
    public boolean getIgnoreDefaultCCSSettings(IProject project)
    {
        return Boolean.parseBoolean(get(project,
            ID__IGNORE_DEFAULT_CCS_SETTINGS));
    }

    /**
     * Set flag telling whether get get default CCS specific settings.
     *
     * @param  project Container of the settings.
     * @param  value Instructs whether to get CCS specific settings.
     * @return <code>True</code> when the setting was modified (possibly
     *         containing project was saved).
     */
    public boolean setIgnoreDefaultCCSSettings(IProject project, boolean value)
    {
        return set(project, ID__IGNORE_DEFAULT_CCS_SETTINGS,
            Boolean.toString(value), true);
    }

    /**
     * Get list of declared import references.
     *
     * @param  project Container of the settings.
     * @return Collection of declared import references or <code>null</code>
     *         when such were never obtained for the <code>project</code>.
     */
    public Set<String> getDeclaredImports(IProject project)
    {
        return getSet(project, ID__DECLARED_IMPORTS, true);
    }

    /**
     * Set list of declared import references.
     *
     * @param  project Container of the settings.
     * @param  value List of import references to set or <code>null</code>
     *         to clean the property.
     * @return <code>True</code> when the setting was modified (possibly
     *         containing project was saved).
     */
    public boolean setDeclaredImports(IProject project, Set<String> value)
    {
        return set(project, ID__DECLARED_IMPORTS, value, true);
    }

    /**
     * Get list of export references declared at project's level.
     *
     * @param  project Container of the settings.
     * @return Collection of declared export references or <code>null</code>
     *         when such were never obtained for the <code>project</code>.
     */
    public Map<String, String> getDefinedExports(IProject project)
    {
        // Returns null when the property was never set.
        return getMap(project, ID__DEFINED_EXPORTS, true);
    }

    /**
     * Set list of export references declared at project's level.
     *
     * @param  project Container of the settings.
     * @param  value List of export-references to set or <code>null</code> to
     *         clean the property.
     * @return <code>True</code> when the setting was modified (possibly
     *         containing project was saved).
     */
    public boolean setDefinedExports(IProject project, Map<String, String> value)
    {
        return set(project, ID__DEFINED_EXPORTS, value, true);
    }

    /**
     * Gets the registered collection of locations that should be looked up
     * for declaring references imported by the project.
     *
     * @param  project Container of the settings.
     * @param  resolveLocations Flag instructing the settings parser whether to
     *         resolve macros or not.
     * @return Collection of source lookup paths.
     */
    public Set<IPath> getSourceLookupPath(IProject project,
        boolean resolveLocations)
    {
        // Without the flag, getSet returns an empty set rather than null, so the copy is never
        // handed null.
        List<String> value =
            new LinkedList<String>(getSet(project, ID__SOURCE_LOOKUP_PATH));

        if (resolveLocations)
        {
            IConfiguration configuration =
                CTIProjectCoreUtils.getActiveBuildConfiguration(project);

            // Without an active configuration, macros stay unexpanded even when resolveLocations
            // is true.
            if (configuration != null)
            {
                value =
                    CTIProjectCoreUtils.expandMacros(value, configuration);
            }
        }

        Set<IPath> sourceLookupPath = new LinkedHashSet<IPath>();

        // Parse string references into a set of paths.
        for (String entry : value)
        {
            sourceLookupPath.add(XTIPath.fromOSString(entry));
        }

        return sourceLookupPath;
    }

    /**
     * Sets the collection of locations looked up for declaring references
     * imported by the project.
     *
     * @param  project Container of the settings.
     * @param  sourceLookupPath Collection of paths to parse upon populating
     *         declared exports list.
     * @return <code>True</code> when the setting was modified (possibly
     *         containing project was saved).
     */
    public boolean setSourceLookupPath(IProject project,
        Set<IPath> sourceLookupPath)
    {
        Set<String> valueSet = null;

        // Parse source lookup path structure into a list of plain strings.
        if (sourceLookupPath != null)
        {
            valueSet = new LinkedHashSet<String>();

            for (IPath entry : sourceLookupPath)
            {
                valueSet.add(entry.toString());
            }
        }

        return set(project, ID__SOURCE_LOOKUP_PATH, valueSet, true);
    }

    /**
     * Find out textual representation of the set addressed by <code>id</code>
     * in specified <code>project</code>'s settings.
     *
     * @param  project Container of the settings.
     * @param  propertyId Property ID whose value to get.
     * @return Parsed set or <code>Collections.emptySet()</code> when no such
     *         property could be found.
     */
    public Set<String> getSet(IProject project, String propertyId)
    {
        return getSet(project, propertyId, false);
    }

    /**
     * Find out textual representation of the set addressed by <code>id</code>
     * in specified <code>project</code>'s settings.
     *
     * @param  project Container of the settings.
     * @param  propertyId Property ID whose value to get.
     * @param  allowNullReturnValue Flag for behavior instructing whether
     *         <code>null</code> is an allowed return value or not.
     * @return Parsed set or <code>Collections.emptySet()</code> when no such
     *         property could be found or <code>null</code> when it contained
     *         such a value while the <code>allowNullReturnValue</code> was
     *         <code>true</code>.
     */
    public Set<String> getSet(
        IProject project, String propertyId, boolean allowNullReturnValue)
    {
        String property = get(project, propertyId);

        // No string available when the key was not found.
        if (property == null)
        {
            // Only a missing property gives null or the empty set; an empty string parses to an
            // empty set. The empty set returned here is immutable, so callers must not add to it.
            return allowNullReturnValue ? null : Collections.<String>emptySet();
        }

        Set<String> value = new LinkedHashSet<String>();

        // Parse the references into a set of trimmed properties.
        for (String s_token : property.split(",")) //$NON-NLS-1$
        {
            // Entries are trimmed and empty ones skipped. The set keeps first-occurrence order and
            // drops repeats. Example: " a, b,,a " gives [a, b].
            if ((s_token != null) &&
                !(s_token = s_token.trim()).isEmpty())
            {
                value.add(s_token);
            }
        }

        return value;
    }

    /**
     * Find out textual representation of the map addressed by <code>id</code>
     * in specified <code>project</code>'s settings. A textual representation
     * is a comma separated linear collection of 'key' and 'value' pairs
     * separated by the equality sign.
     *
     * @param  project Container of the settings.
     * @param  propertyId Property ID whose value to get.
     * @return Parsed map or <code>Collections.emptyMap()</code> when no such
     *         property could be found.
     */
    public Map<String, String> getMap(IProject project, String propertyId)
    {
        return getMap(project, propertyId, false);
    }

    /**
     * Find out textual representation of the map addressed by <code>id</code>
     * in specified <code>project</code>'s settings. A textual representation
     * is a comma separated linear collection of 'key' and 'value' pairs
     * separated by the equality sign.
     *
     * @param  project Container of the settings.
     * @param  propertyId Property ID whose value to get.
     * @param  allowNullReturnValue Flag for behavior instructing whether
     *         <code>null</code> is an allowed return value or not.
     * @return Parsed map or <code>Collections.emptyMap()</code> when no such
     *         property could be found or <code>null</code> when it contained
     *         such a value while the <code>allowNullReturnValue</code> was
     *         <code>true</code>.
     */
    public Map<String, String> getMap(
        IProject project, String propertyId, boolean allowNullReturnValue)
    {
        String property = get(project, propertyId);

        // No string available when the key was not found.
        if (property == null)
        {
            // The empty map returned here is immutable; callers must not put into it.
            return allowNullReturnValue ? null :
                Collections.<String,String>emptyMap();
        }

        Map<String, String> value = new LinkedHashMap<String, String>();

        for (String s_pair : property.split(",")) //$NON-NLS-1$
        {
            if ((s_pair != null) &&
                !(s_pair = s_pair.trim()).isEmpty())
            {
                // Splitting at the first '=' only keeps any further '=' inside the value. Example:
                // " k = v=w " is trimmed as a whole to "k = v=w", giving key "k " and value "
                // v=w".
                String[] pair = s_pair.split(
                    "=", 2); //$NON-NLS-1$

                // A pair without '=' is dropped, and a repeated key keeps its last value.
                if (pair.length == 2)
                {
                    value.put(pair[0], pair[1]);
                }
            }
        }

        return value;
    }

    /**
     * Gets setting identified by <code>propertyId</code>.
     *
     * @param  project Container of the settings.
     * @param  propertyId Key (name) of the setting chunk.
     * @return Assigned value or <code>null</code> when there is none/project
     *         has none/settings file could not be found.
     */
    public String get(IProject project, String propertyId)
    {
        if (project == null)
        {
            return null;
        }

        // The lock also covers the load, so two threads cannot each build and cache a separate map
        // for the same project.
        synchronized (this)
        {
            // Get the settings relevant for the project.
            Map<String, String> settings = loadSettings(project);

            // The properties must be available.
            if (settings == null)
            {
                // loadSettings returns null for a project that is not a CCS project, so every
                // property reads as absent there.
                return null;
            }

            return settings.get(propertyId);
        }
    }

    /**
     * Sets the settings chunk value onto the <code>project</code>.
     *
     * @param  project Container of the settings.
     * @param  propertyId Unique key/name of the settings chunk.
     * @param  value Collection to be registered under <code>propertyId</code>
     *         or <code>null</code> to erase such value from
     *         <code>project</code>.
     * @param  saveImmediately Flag to turn on/off immediate save.
     * @return <code>True</code> when the setting was modified (possibly
     *         containing project was saved).
     */
    public boolean set(IProject project, String propertyId, Set<String> value,
        boolean saveImmediately)
    {
        String valueString = null;

        // Convert set into a delimited string.
        if (value != null)
        {
            StringBuilder sb = new StringBuilder();

            for (String entry : value)
            {
                sb.append(entry + ',');
            }

            // An empty set yields an empty string, not null, so the property stays present and
            // reads back as an empty set. The length guard keeps setLength from going negative.
            // Example: {a, b} gives "a,b".
            if (sb.length() >= 1)
            {
                sb.setLength(sb.length() - 1);
            }

            valueString = sb.toString();
        }

        return set(project, propertyId, valueString, saveImmediately);
    }

    /**
     * Sets the settings chunk value onto the <code>project</code>.
     *
     * @param  project Container of the settings.
     * @param  propertyId Unique key/name of the settings chunk.
     * @param  value Collection to be registered onto <code>propertyId</code>
     *         or <code>null</code> to erase such value from
     *         <code>project</code>.
     * @param  saveImmediately Flag to turn on/off immediate save.
     * @return <code>True</code> when the setting was modified (possibly
     *         containing project was saved).
     */
    public boolean set(IProject project, String propertyId,
        Map<String, String> value, boolean saveImmediately)
    {
        String valueString = null;

        if (value != null)
        {
            // Create comma-delimited collection of key-value pairs.
            StringBuilder sb = new StringBuilder();

            for (Map.Entry<String, String> entry : value.entrySet())
            {
                // Pairs are written as key=value joined by commas. A comma in a key or value, or
                // an '=' in a key, will not read back the same through getMap. Example: {k=v, a=b}
                // gives "k=v,a=b".
                sb.append(entry.getKey() + '=' + entry.getValue() + ',');
            }

            if (sb.length() >= 1)
            {
                sb.setLength(sb.length() - 1);
            }

            valueString = sb.toString();
        }

        return set(project, propertyId, valueString, saveImmediately);
    }

    /**
     * Sets settings chunk identified by <code>propertyId</code>.
     *
     * @param  project Container of the settings.
     * @param  propertyId Key (name) of the setting chunk.
     * @param  value Value to be set to the <code>propertyId</code>'s settings
     *         chunk.
     * @param  saveImmediately Flag to turn on/off immediate save.
     * @return <code>True</code> when the setting was modified (possibly
     *         the associated project was saved).
     */
    public boolean set(IProject project, String propertyId, String value,
        boolean saveImmediately)
    {
        if (project == null)
        {
            return false;
        }

        synchronized (this)
        {
            // Get the settings relevant for the project.
            Map<String, String> settings = loadSettings(project);

            // The properties must be available.
            if (settings == null)
            {
                return false;
            }

            String currentValue = settings.get(propertyId);

            // Try to minimize model change even if user changes same value.
            if ((currentValue == null) ?
                (value == null) : currentValue.equals(value))
            {
                // An unchanged value returns false without saving, even when saveImmediately is
                // set. Callers can rely on the result to tell whether anything changed.
                return false;
            }

            // A null value is kept under its key rather than removed. saveSettings skips null
            // values, so the property is gone from the file and from the next load.
            settings.put(propertyId, value);
        }

        // Immediate flush.
        if (saveImmediately)
        {
            // Saving happens outside this lock. saveSettings takes the same lock itself and writes
            // the whole cached map, so any other unsaved changes for the project are written too.
            saveSettings(project);
        }

        return true;
    }

    /**
     * Loads collection of settings tagged onto the <code>project</code>.
     *
     * @param project Project instance whose settings collection to return.
     * @return Collection of settings.
     */
    private Map<String, String> loadSettings(IProject project)
    {
        // Non-CCS projects get no map and nothing is cached for them, so get returns null and set
        // returns false.
        if (!ProjectCoreUtils.isCCSProject(project))
        {
            return null;
        }

        synchronized (this)
        {
            // Can we serve this from our cache?
            Map<String, String> settings = this.cache.get(project);

            if (settings != null)
            {
                return settings;
            }

            // Create settings holder.
            this.cache.put(project, settings =
                new LinkedHashMap<String, String>());

            // Locate settings file.
            File settingsFile = project.getLocation().append(
                SETTINGS_FILE_NAME).toFile();

            // Does the file exist?
            if (!settingsFile.exists())
            {
                // A project without the file gets an empty cached map. Later set calls fill it,
                // and saveSettings then creates the file.
                return settings;
            }

            // The empty map is already cached before parsing starts. A parse failure drops it
            // from the cache again, so the file is read anew on the next access.
            try
            {
                // Parse the XML file without resolving external entities.
                DocumentBuilderFactory factory =
                    DocumentBuilderFactory.newInstance();
                // These switches keep the parser from loading external entities or an external DTD
                // while reading the file. If the parser rejects one of the features, setFeature
                // throws, the exception is logged below and nothing is cached for the project.
                factory.setFeature(
                    "http://xml.org/sax/features/external-general-entities", //$NON-NLS-1$
                    false);
                factory.setFeature(
                    "http://xml.org/sax/features/external-parameter-entities", //$NON-NLS-1$
                    false);
                factory.setFeature(
                    "http://apache.org/xml/features/nonvalidating/load-external-dtd", //$NON-NLS-1$
                    false);
                factory.setExpandEntityReferences(false);

                DocumentBuilder parser = factory.newDocumentBuilder();

                Document document = parser.parse(settingsFile);
                // Only top-level nodes are walked, stopping at the first one named projectOptions
                // compared ignoring case. Without such a node the map stays empty.
                Node node;

                // Skip till 'projectOptions' starts.
                for (node = document.getFirstChild();
                     (node != null) &&
                     (!node.getNodeName().equalsIgnoreCase("projectOptions"));
                     node = node.getNextSibling())
                {
                }

                // We should have found something.
                if (node != null)
                {
                    NodeList children = node.getChildNodes();
                    String value;
                    Node child;

                    for (int i = 0; i < children.getLength(); i++)
                    {
                        child = children.item(i);

                        // Process elements only.
                        if (child instanceof Element)
                        {
                            value = ((Element) child).getAttribute("value");

                            if (value == null)
                            {
                                value = "";
                            }

                            // Each direct child element becomes one property named after its tag.
                            // A repeated tag keeps the value of its last occurrence, and deeper
                            // elements are not read.
                            settings.put(child.getNodeName(), value);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                ProjectCorePlugin.log(e);
                this.cache.remove(project);
            }

            return settings;
        }
    }

    /**
     * Flushes collection of current settings tagged onto <code>project</code>.
     *
     * @param project Project whose settings to flush to the file.
     */
    public void saveSettings(IProject project)
    {
        if (!ProjectCoreUtils.isCCSProject(project))
        {
            return;
        }

        // Locate settings resource.
        IFile settingsResource = project.getFile(SETTINGS_FILE_NAME);

        // Check whether we can actually write the file at this time.
        if (!CTIProjectCoreUtils.ensureFilesWritable(
            new IFile[] {settingsResource}))
        {
            // When the file cannot be made writable nothing is written. The changes stay in the
            // cache and go out with a later save.
            return;
        }

        synchronized (this)
        {
            File settingsFile = project.getLocation().append(
                SETTINGS_FILE_NAME).toFile();

            // Get the settings relevant for the project.
            Map<String, String> settings = this.cache.get(project);

            // The properties must be available.
            if (settings == null)
            {
                // A project whose settings were never loaded has nothing cached, so its file is
                // left untouched.
                return;
            }

            Writer f = null;

            try
            {
                // Create a file output stream.
                f = new OutputStreamWriter(
                    new FileOutputStream(settingsFile), "UTF-8"); //$NON-NLS-1$

                // The file is rewritten whole from the cached map, in the map's insertion order.
                // Anything loadSettings did not read, such as nested elements or other attributes,
                // is not written back.
                f.write(
                    "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"); //$NON-NLS-1$
                f.write("<?ccsproject version=\"1.0\"?>\n"); //$NON-NLS-1$
                f.write("<projectOptions>\n"); //$NON-NLS-1$

                // Write out the values.
                for (Map.Entry<String, String> e : settings.entrySet())
                {
                    String id = e.getKey();
                    String value = e.getValue();

                    // A null value marks a property erased by set, so no element is written for
                    // it.
                    if ((id == null) || (value == null))
                    {
                        continue;
                    }

                    // Fix special characters.
                    value = value.replaceAll("&", "&amp;");
                    // The ampersand replacement above must run before these, because each of them
                    // inserts an ampersand. If it ran last, "<" would end up as "&amp;lt;".
                    // Example: a<b&c is written as a&lt;b&amp;c.
                    value = value.replaceAll("<", "&lt;");
                    value = value.replaceAll(">", "&gt;");
                    value = value.replaceAll("'", "&apos;");
                    value = value.replaceAll("\"", "&quot;");

                    // Serialize value entry.
                    f.write("\t" + "<" + id + " value=\"" + value + "\"" +
                        "/>\n");
                }

                f.write("</projectOptions>\n"); //$NON-NLS-1$
            }
            catch (IOException e)
            {
                ProjectCorePlugin.log(e);
            }
            finally
            {
                if (f != null)
                {
                    try
                    {
                        f.close();
                    }
                    catch (IOException e) {}
                }
            }
        }

        // And refresh.
        try
        {
            if (settingsResource != null)
            {
                // The file is written through java.io, so the workspace resource is refreshed at
                // depth zero to pick up the new content.
                settingsResource.refreshLocal(0, null);
            }
        }
        catch (CoreException e) {}
    }
}
