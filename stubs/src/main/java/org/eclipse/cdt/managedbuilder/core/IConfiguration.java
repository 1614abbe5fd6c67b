/* Stand-in for Eclipse CDT's IConfiguration (not available here): only the members this plug-in calls. */
package org.eclipse.cdt.managedbuilder.core;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

public interface IConfiguration extends IBuildObject {
	IConfiguration getParent();

	IManagedProject getManagedProject();

	IProjectType getProjectType();

	/** The project this configuration belongs to; null for an extension configuration. */
	IResource getOwner();

	void setName(String name);

	String getDescription();

	void setDescription(String description);

	boolean isExtensionElement();

	IToolChain getToolChain();

	IToolChain createToolChain(IToolChain superClass, String id, String name, boolean isExtensionElement);

	ITool[] getTools();

	ITool getTool(String id);

	ITool getTargetTool();

	/** The tools of the configuration that take part in builds. */
	ITool[] getFilteredTools();

	/** The tools whose id or one of whose super-classes' id is the given id. */
	ITool[] getToolsBySuperClassId(String id);

	IBuilder getBuilder();

	IBuilder getEditableBuilder();

	boolean isManagedBuildOn();

	String getArtifactName();

	void setArtifactName(String name);

	String getArtifactExtension();

	void setArtifactExtension(String extension);

	void setBuildArtifactOverride(String name);

	String getPrebuildStep();

	void setPrebuildStep(String step);

	String getPostbuildStep();

	void setPostbuildStep(String step);

	String getPreannouncebuildStep();

	String getPostannouncebuildStep();

	/** The command removing files in clean builds. */
	String getCleanCommand();

	boolean buildsFileType(String extension);

	IResourceInfo getRootFolderInfo();

	/** The info for the path, or with exactPath false the info of its nearest parent folder. */
	IResourceInfo getResourceInfo(IPath path, boolean exactPath);

	IResourceConfiguration[] getResourceConfigurations();

	IResourceConfiguration getResourceConfiguration(String path);

	IFileInfo createFileInfo(IPath path);

	IFolderInfo createFolderInfo(IPath path);

	boolean needsRebuild();

	boolean needsFullRebuild();

	void setRebuildState(boolean rebuild);

	boolean isDirty();

	void setDirty(boolean dirty);
}
