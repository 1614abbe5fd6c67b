package com.ti.ccstudio.project.core.internal.legacy;

import com.ti.common.core.ICommonTypes;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.QualifiedName;

/**
 * Settings of projects imported from legacy ".pjt" project files. The
 * {@link LegacyProjectImporter} stores them as persistent properties of the imported project;
 * they serve as a fallback for settings the project's own settings do not record.
 */
public final class LegacyProjectSettings
{
	/** Qualifier of the persistent properties. */
	private static final String QUALIFIER = "com.ti.ccstudio.project.core.legacy"; //$NON-NLS-1$

	private static final QualifiedName KEY__VERSION = new QualifiedName(QUALIFIER, "version"); //$NON-NLS-1$
	private static final QualifiedName KEY__ISA_FAMILY = new QualifiedName(QUALIFIER, "isaFamily"); //$NON-NLS-1$
	private static final QualifiedName KEY__DEVICE = new QualifiedName(QUALIFIER, "device"); //$NON-NLS-1$
	private static final QualifiedName KEY__ENDIANNESS = new QualifiedName(QUALIFIER, "endianness"); //$NON-NLS-1$
	private static final QualifiedName KEY__LINKER_CMD_FILE =
		new QualifiedName(QUALIFIER, "linkerCommandFile"); //$NON-NLS-1$
	private static final QualifiedName KEY__RTS_LIBRARY = new QualifiedName(QUALIFIER, "rtsLibrary"); //$NON-NLS-1$

	/** Hide the constructor. */
	private LegacyProjectSettings()
	{
	}

	/**
	 * Records the settings of an imported project. Null values clear the setting.
	 *
	 * @param project The imported project.
	 * @param version Format version of the project file, e.g. "2.0".
	 * @param isaFamilyId ISA family id derived from the project's CPU family.
	 * @param deviceId Id of the device chosen for the project.
	 * @param endianness Endianness derived from the compiler options.
	 * @param linkerCommandFile Linker command file of the project.
	 * @param rtsLibrary Runtime support library the linker options name.
	 */
	static void store(IProject project, String version, String isaFamilyId, String deviceId,
		ICommonTypes.Endianness endianness, IPath linkerCommandFile, IPath rtsLibrary)
		throws CoreException
	{
		project.setPersistentProperty(KEY__VERSION, version);
		project.setPersistentProperty(KEY__ISA_FAMILY, isaFamilyId);
		project.setPersistentProperty(KEY__DEVICE, deviceId);
		project.setPersistentProperty(KEY__ENDIANNESS, endianness != null ? endianness.toString() : null);
		project.setPersistentProperty(KEY__LINKER_CMD_FILE,
			linkerCommandFile != null ? linkerCommandFile.toString() : null);
		project.setPersistentProperty(KEY__RTS_LIBRARY, rtsLibrary != null ? rtsLibrary.toString() : null);
	}

	/** Whether the project was imported from a version 2 project file. */
	public static boolean isV2(IProject project)
	{
		String version = get(project, KEY__VERSION);
		return version != null && (version.equals("2") || version.startsWith("2.")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The ISA family id recorded on import, or null. */
	public static String getISAFamily(IProject project)
	{
		return get(project, KEY__ISA_FAMILY);
	}

	/** The device id recorded on import, or null. */
	public static String getDevice(IProject project)
	{
		return get(project, KEY__DEVICE);
	}

	/** The endianness recorded on import, or null. */
	public static ICommonTypes.Endianness getEndianness(IProject project)
	{
		String endianness = get(project, KEY__ENDIANNESS);
		return endianness != null ? ICommonTypes.Endianness.fromString(endianness) : null;
	}

	/** The linker command file recorded on import, or null. */
	public static IPath getLinkerCommandFile(IProject project)
	{
		String path = get(project, KEY__LINKER_CMD_FILE);
		return path != null ? Path.fromPortableString(path) : null;
	}

	/** The runtime support library recorded on import, or null. */
	public static IPath getRTSLibrary(IProject project)
	{
		String path = get(project, KEY__RTS_LIBRARY);
		return path != null ? Path.fromPortableString(path) : null;
	}

	/** Reads a persistent property; null for closed or missing projects. */
	private static String get(IProject project, QualifiedName key)
	{
		if (project == null || !project.isAccessible())
		{
			return null;
		}
		try
		{
			return project.getPersistentProperty(key);
		}
		catch (CoreException x)
		{
			return null;
		}
	}
}
