/*
 * Holds the project core's localized strings as public static fields that Eclipse NLS fills in
 * when the class is initialized. The static initializer passes the bundle base name and this class
 * to NLS.initializeMessages, which loads the matching properties file and sets each field to the
 * value whose key is exactly that field's name. A field therefore has its text only once the class
 * has been loaded, and renaming a field without renaming its key leaves the field holding NLS's
 * missing-message text instead of the intended string.
 */
package com.ti.ccstudio.project.core.internal;

import org.eclipse.osgi.util.NLS;

/**
 * Container for NLS strings for the project core plugin.
 *
 */
public class ProjectCoreMessages extends NLS {
    /**
     * the bundle
     */
    private static final String BUNDLE_NAME = "com.ti.ccstudio.project.core.internal.messages"; //$NON-NLS-1$

    /**
     * Fields must stay public, static and non-final, because NLS assigns them by reflection when
     * the class loads; the field name is the bundle key verbatim, and case matters.
     */
    public static String sysConfigProduct_name;

    /**
     * Adding a string takes two edits, a field here and a key of the same name in the properties
     * file; a key with no matching field is never exposed through this class.
     */
    public static String legacyToolchainConverter_jobName;
    public static String legacyToolchainConverter_error;

    /**
     * These three are separate keys, so each needs its own entry in the bundle even if their texts
     * are related.
     */
    public static String projectAdviceManager_optionValue_default;
    public static String projectAdviceManager_optionValue_enabled;
    public static String projectAdviceManager_optionValue_disabled;

    /**
     * Fields are grouped by a shared prefix before the first underscore, and the grouping keeps
     * related keys together in the bundle as well.
     */
    public static String languageSettingsProvider_name;

    /**
     * If a value contains {0}-style placeholders, the field holds the raw pattern with its braces,
     * and NLS.bind must fill the arguments before the text is shown.
     */
    public static String languageSettingsProvider_task_refreshing;
    public static String languageSettingsProvider_error_loadingSymbols;

    /**
     * A lone key in its group; removing it from the properties file without removing the field
     * leaves the field set to NLS's missing-message text.
     */
    public static String buildSecurityPolicy_msg_timeLimitExceeded;

    /**
     * Both keys share the buildRunner prefix and are looked up independently; neither depends on
     * the other being present.
     */
    public static String buildRunner_msg_buildStatus;
    public static String buildRunner_verdict_buildAborted;

    /**
     * Three scope keys whose suffixes differ only in the final word; a typo in one suffix affects
     * only that field.
     */
    public static String macroExporter_scope_configuration;
    public static String macroExporter_scope_project;
    public static String macroExporter_scope_workspace;

    /**
     * One title key followed by three question keys; each is a distinct field, so a missing
     * question key does not affect the title.
     */
    public static String moveDeleteHook_question_title;
    public static String moveDeleteHook_question_deleteFile;
    public static String moveDeleteHook_question_deleteFolder;
    public static String moveDeleteHook_question_deleteProject;

    /**
     * The only key with the projectCoreUtils prefix.
     */
    public static String projectCoreUtils_msg_outputFormatNotSupported;

    /**
     * Nine keys under one prefix; each must match its bundle entry character for character,
     * including the camel-case suffix.
     */
    public static String systemProjectSettings_msg_badProjectReference;
    public static String systemProjectSettings_msg_badConfigurationReference;
    public static String systemProjectSettings_msg_eclipseReference;
    public static String systemProjectSettings_msg_implicitProjectReference;
    public static String systemProjectSettings_msg_ambiguousProjectReference;
    public static String systemProjectSettings_msg_recursiveProjectReference;
    public static String systemProjectSettings_msg_duplicateProjectConfiguration;
    public static String systemProjectSettings_msg_multipleSystemProjects;
    public static String systemProjectSettings_msg_optiShareSupportMissing;

    /**
     * Two keys sharing the buildModelLoader prefix.
     */
    public static String buildModelLoader_msg_toolDefinitionMissing;
    public static String buildModelLoader_msg_toolDefinitionUnknown;

    /**
     * The device group mixes filter keys with a separate unknownDeviceName key; all four are
     * independent fields.
     */
    public static String device_filter_none;
    public static String device_filter_generic;
    public static String device_filter_unclassified;
    public static String device_unknownDeviceName;

    /**
     * The job key and the three task keys are independent entries despite sharing the
     * deviceModelLoader prefix.
     */
    public static String deviceModelLoader_job_loading;
    public static String deviceModelLoader_task_loadingIndex;
    public static String deviceModelLoader_task_buildingIndex;
    public static String deviceModelLoader_task_loadingDevices;

    /**
     * Three message keys for the configuration initializer group.
     */
    public static String configurationInitializer_msg_deviceNotRecognized;
    public static String configurationInitializer_msg_toolNotInstalled;
    public static String configurationInitializer_msg_deprecatedOptionMigrated;

    /**
     * The largest group; many keys come in pairs where a _withLink or _withHelp variant sits
     * beside the plain key, and each member of a pair is a separate key that needs its own bundle
     * entry.
     */
    public static String makefileGenerator_location_properties;
    public static String makefileGenerator_location_project;
    public static String makefileGenerator_msg_ccsVariantTooOld;
    public static String makefileGenerator_msg_ccsVersionTooOld;
    public static String makefileGenerator_msg_requiredCompilerNotInstalled;
    public static String makefileGenerator_msg_requiredCompilerNotInstalled_withLink;
    public static String makefileGenerator_msg_versionNotSupported;
    public static String makefileGenerator_msg_versionNotSupported_withLink;
    public static String makefileGenerator_msg_incompatibleCodegenTool;
    public static String makefileGenerator_msg_incompatibleCodegenTool_withLink;
    public static String makefileGenerator_msg_versionNotInstalled_withLink;
    public static String makefileGenerator_msg_toolDeleted;
    public static String makefileGenerator_msg_hexUtilityNotSupported;
    public static String makefileGenerator_msg_deviceNotRecognized;
    public static String makefileGenerator_msg_deviceNotRecognized_withLink;
    public static String makefileGenerator_msg_danglingLinks;
    public static String makefileGenerator_msg_unresolvedReference;
    public static String makefileGenerator_msg_errorsInReferencedProject;
    public static String makefileGenerator_msg_referencedProjectNotFound;
    public static String makefileGenerator_msg_referencedProjectNotOpen;
    public static String makefileGenerator_msg_manualPreprocMode;
    public static String makefileGenerator_msg_unresolvedRequiredVariable;
    public static String makefileGenerator_msg_unresolvedBuildVariable;
    public static String makefileGenerator_msg_deprecatedBuildVariable;
    public static String makefileGenerator_msg_deprecatedBuildVariable_withHelp;
    public static String makefileGenerator_msg_deprecatedPathVariable;
    public static String makefileGenerator_msg_deprecatedPathVariable_withHelp;
    public static String makefileGenerator_msg_requiredProductNotInstalled;
    public static String makefileGenerator_msg_shadowedProductReference;
    public static String makefileGenerator_msg_productDeleted;

    /**
     * Keys here carry task, xpt and msg infixes; the infix is part of the key, so moving a field
     * between infixes means renaming its bundle key too.
     */
    public static String legacyProjectImporter_task_migrating;
    public static String legacyProjectImporter_task_migratingProject;
    public static String legacyProjectImporter_task_migratingFile;
    public static String legacyProjectImporter_task_migratingBuildConfig;
    public static String legacyProjectImporter_xpt_dirInUse;
    public static String legacyProjectImporter_xpt_projectExists;
    public static String legacyProjectImporter_xpt_dirExists;
    public static String legacyProjectImporter_xpt_commonRootMismatch;
    public static String legacyProjectImporter_xpt_fileDeleteFailed;
    public static String legacyProjectImporter_msg_unknownDevice;
    public static String legacyProjectImporter_msg_unknownProjectType;
    public static String legacyProjectImporter_msg_buildConfigNameTaken;
    public static String legacyProjectImporter_msg_buildConfigNameMismatch;
    public static String legacyProjectImporter_msg_unresolvedProjectDependency;
    public static String legacyProjectImporter_msg_cgtResourceLinked;
    public static String legacyProjectImporter_msg_resourceNameMismatch;
    public static String legacyProjectImporter_msg_unresolvedFile;
    public static String legacyProjectImporter_msg_unresolvedTool;
    public static String legacyProjectImporter_msg_unrecognizedFile;
    public static String legacyProjectImporter_msg_unresolvedOption;
    public static String legacyProjectImporter_msg_installDirResourceLinked;
    public static String legacyProjectImporter_msg_installDirResourceLinked_noCCS;
    public static String legacyProjectImporter_msg_installDirResourceLinked_repeat;
    public static String legacyProjectImporter_msg_undefinedMacroResourceLinked;
    public static String legacyProjectImporter_msg_installDirMacroReferenced;
    public static String legacyProjectImporter_msg_installDirMacroReferenced_noCCS;
    public static String legacyProjectImporter_msg_installDirMacroReferenced_repeat;
    public static String legacyProjectImporter_msg_undefinedMacroReferenced;

    /**
     * Four keys share the projectBuilder prefix.
     */
    public static String projectBuilder_task_buildingProjects;
    public static String projectBuilder_task_preparingForBuild;
    public static String projectBuilder_msg_badProject;
    public static String projectBuilder_msg_noBuildConfig;

    /**
     * Every creator key is filled separately, so one missing key affects only its own field.
     */
    public static String projectCreator_task_creatingProjects;
    public static String projectCreator_msg_defaultingTo;
    public static String projectCreator_msg_projectSpecNotFound;
    public static String projectCreator_msg_noOutputType;
    public static String projectCreator_msg_noEndianness;
    public static String projectCreator_msg_noToolVersion;
    public static String projectCreator_msg_noOutputFormat;
    public static String projectCreator_msg_noCmdFile;
    public static String projectCreator_msg_noRTSLibrary;
    public static String projectCreator_msg_badOutputType;
    public static String projectCreator_msg_badEndianness;
    public static String projectCreator_msg_noCGT;
    public static String projectCreator_msg_badCGT_notInstalled;
    public static String projectCreator_msg_badCGT_notSupported;
    public static String projectCreator_msg_badOutputFormat;
    public static String projectCreator_msg_projectExists;
    public static String projectCreator_msg_fileExists;

    /**
     * Importer keys sit apart from the legacyProjectImporter group above; the two prefixes are
     * different keys even where the suffixes match, as with projectExists and fileExists.
     */
    public static String projectImporter_task_importingProject;
    public static String projectImporter_task_creatingProject;
    public static String projectImporter_msg_notValidProject;
    public static String projectImporter_msg_projectExists;
    public static String projectImporter_msg_fileExists;
    public static String projectImporter_msg_referencedProjectNotFound;
    public static String projectImporter_msg_referencedProjectImportFailed;
    public static String projectImporter_msg_fileNotPJT;
    public static String projectImporter_msg_unexpectedError;
    public static String projectImporter_msg_migrationFailed;
    public static String projectImporter_msg_metadataReadOnly;
    public static String projectImporter_msg_projectInvalid;
    public static String projectImporter_msg_toolDefinitionMissing;

    /**
     * Modifier keys follow the same field-equals-key rule as every other group.
     */
    public static String projectModifier_task_modifyingProject;
    public static String projectModifier_msg_nullProject;
    public static String projectModifier_msg_nullDevice;
    public static String projectModifier_msg_unrecognizedDevice;
    public static String projectModifier_msg_optionSetFailed;
    public static String projectModifier_msg_fileOptionSetFailed;
    public static String projectModifier_msg_folderOptionSetFailed;
    public static String projectModifier_msg_unresolvedOption;
    public static String projectModifier_msg_unrecognizedOptionSetting;
    public static String projectModifier_msg_initializationErrorsLogged;
    public static String projectModifier_msg_badTemplateId;
    public static String projectModifier_msg_newConfiguration;

    /**
     * The template-name key and the four message keys share the projectSpecParser prefix.
     */
    public static String projectSpecParser_templateName;
    public static String projectSpecParser_msg_noData;
    public static String projectSpecParser_msg_importNotResolved;
    public static String projectSpecParser_msg_importNotFound;
    public static String projectSpecParser_msg_projectRenamed;

    /**
     * The last field; anything added after it still needs a matching bundle key, and it is filled
     * by the same static initializer call that fills every field above it.
     */
    public static String targetConfigFolder_readmeContent;

    /**
     * message initializer
     */
    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, ProjectCoreMessages.class);
    }
}
