/* Stand-in for the platform plug-in's IProjectModificationCommand (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.services;

import com.ti.common.project.core.OutputTypeReference;
import com.ti.common.project.core.products.ProductReference;
import com.ti.common.project.core.services.IServiceCallback;
import com.ti.common.project.core.templates.IProjectTemplate;
import com.ti.common.project.core.templates.ProjectTemplateReference;

import java.net.URI;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IPath;

/** Command describing changes to apply to an existing project. */
public interface IProjectModificationCommand extends IServiceCommand {

	IProject getProject();

	boolean validate(IServiceCallback callback);

	/** @return the location of a template file, or null when this command cannot resolve it in this pass */
	URI resolveLocation(IProjectTemplate.FileData fd, boolean priorityPass);

	void setOutputType(OutputTypeReference outputType);

	OutputTypeReference getOutputType();

	void setProducts(Set<ProductReference> products);

	void addProduct(ProductReference product);

	Set<ProductReference> getProducts();

	ProjectTemplateReference getTemplate();

	void setTemplate(ProjectTemplateReference template);

	void setLinkerCommandFile(IProjectTemplate.FileData linkerCommandFile);

	void setLinkerCommandFile(IPath linkerCommandFile, boolean isUserSpecified);

	URI getLinkerCommandFile();

	void setRuntimeSupportLibrary(IProjectTemplate.FileData runtimeSupportLibrary);

	void setRuntimeSupportLibrary(IPath runtimeSupportLibrary, boolean isUserSpecified);

	URI getRuntimeSupportLibrary();

	void addReferencedProjectName(String projectName);

	void setCompilerBuildOptions(String options);

	void setCompilerBuildOptions(String options, Set<String> applicableConfigurations);

	void setCompilerBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders,
			Set<String> applicableConfigurations);

	void setCompilerBuildOptions_c(String options);

	void setCompilerBuildOptions_c(String options, Set<String> applicableConfigurations);

	void setCompilerBuildOptions_c(String options, boolean prepend, Set<IPath> files, Set<IPath> folders,
			Set<String> applicableConfigurations);

	void setCompilerBuildOptions_cpp(String options);

	void setCompilerBuildOptions_cpp(String options, Set<String> applicableConfigurations);

	void setCompilerBuildOptions_cpp(String options, boolean prepend, Set<IPath> files, Set<IPath> folders,
			Set<String> applicableConfigurations);

	void setCompilerBuildOptions_asm(String options);

	void setCompilerBuildOptions_asm(String options, Set<String> applicableConfigurations);

	void setCompilerBuildOptions_asm(String options, boolean prepend, Set<IPath> files, Set<IPath> folders,
			Set<String> applicableConfigurations);

	void setLinkerBuildOptions(String options);

	void setLinkerBuildOptions(String options, Set<String> applicableConfigurations);

	void setLinkerBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders,
			Set<String> applicableConfigurations);

	void setHexBuildOptions(String options);

	void setHexBuildOptions(String options, Set<String> applicableConfigurations);

	void setHexBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders,
			Set<String> applicableConfigurations);

	void setObjcopyBuildOptions(String options);

	void setObjcopyBuildOptions(String options, Set<String> applicableConfigurations);

	void setObjcopyBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders,
			Set<String> applicableConfigurations);

	void setSysConfigBuildOptions(String options);

	void setSysConfigBuildOptions(String options, Set<String> applicableConfigurations);

	void setSysConfigBuildOptions(String options, boolean prepend, Set<IPath> files, Set<IPath> folders,
			Set<String> applicableConfigurations);

	void setOptiShareBuildOptions(String options);

	void setOptiShareBuildOptions(String options, Set<String> applicableConfigurations);

	void setOptiShareLinkerBuildOptions(String options);

	void setOptiShareLinkerBuildOptions(String options, Set<String> applicableConfigurations);

	/** @deprecated set options through the command line setters */
	@Deprecated
	void setBuildOption(String id, String value, boolean prepend, Set<String> applicableConfigurations);

	void setPreBuildStep(String step, Set<String> applicableConfigurations);

	void setPostBuildStep(String step, Set<String> applicableConfigurations);

	void addExtension(IProjectModificationCommandExtension extension);

	List<IProjectModificationCommandExtension> getExtensions();
}
