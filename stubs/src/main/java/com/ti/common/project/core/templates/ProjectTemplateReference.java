/* Stand-in for the maker's platform ProjectTemplateReference (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.templates;

import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.initializer.ProjectAttributes;
import com.ti.common.project.core.products.ProductReference;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A template as selected for a project with the given attributes; answers every template query
 * from the referenced template.
 */
public class ProjectTemplateReference implements IProjectTemplate {

	private final IProjectTemplate template;

	public ProjectTemplateReference(IProjectTemplate template, ProjectAttributes attributes) {
		this.template = template;
	}

	@Override
	public String getId() {
		return template.getId();
	}

	@Override
	public OutputType getOutputType() {
		return template.getOutputType();
	}

	@Override
	public Set<String> getConfigurationNames() {
		return template.getConfigurationNames();
	}

	@Override
	public Set<ProductReference> getProducts() {
		return template.getProducts();
	}

	@Override
	public Set<String> getRequiredVariables() {
		return template.getRequiredVariables();
	}

	@Override
	public String getCompilerBuildOptions() {
		return template.getCompilerBuildOptions();
	}

	@Override
	public String getCompilerBuildOptions_c() {
		return template.getCompilerBuildOptions_c();
	}

	@Override
	public String getCompilerBuildOptions_cpp() {
		return template.getCompilerBuildOptions_cpp();
	}

	@Override
	public String getCompilerBuildOptions_asm() {
		return template.getCompilerBuildOptions_asm();
	}

	@Override
	public String getLinkerBuildOptions() {
		return template.getLinkerBuildOptions();
	}

	@Override
	public String getArchiverBuildOptions() {
		return template.getArchiverBuildOptions();
	}

	@Override
	public String getSysConfigBuildOptions() {
		return template.getSysConfigBuildOptions();
	}

	@Override
	public String getOptiShareBuildOptions() {
		return template.getOptiShareBuildOptions();
	}

	@Override
	public String getOptiShareLinkerBuildOptions() {
		return template.getOptiShareLinkerBuildOptions();
	}

	@Override
	public String getOptiShareOptimizedOutputPattern() {
		return template.getOptiShareOptimizedOutputPattern();
	}

	@Override
	public String getOptiShareOptimizedLinkInfoPattern() {
		return template.getOptiShareOptimizedLinkInfoPattern();
	}

	@Override
	public String getHexBuildOptions() {
		return template.getHexBuildOptions();
	}

	@Override
	public String getObjcopyBuildOptions() {
		return template.getObjcopyBuildOptions();
	}

	@Override
	public Boolean getEnableSysConfigTool() {
		return template.getEnableSysConfigTool();
	}

	@Override
	public boolean getEnableOptiShareTool() {
		return template.getEnableOptiShareTool();
	}

	@Override
	public boolean getEnableHexTool() {
		return template.getEnableHexTool();
	}

	@Override
	public boolean getEnableObjcopyTool() {
		return template.getEnableObjcopyTool();
	}

	@Override
	public String getPreBuildStep() {
		return template.getPreBuildStep();
	}

	@Override
	public String getPostBuildStep() {
		return template.getPostBuildStep();
	}

	@Override
	public Set<String> getDeclaredImports() {
		return template.getDeclaredImports();
	}

	@Override
	public Map<String, String> getDefinedExports() {
		return template.getDefinedExports();
	}

	@Override
	public FileData getLinkerCommandFile() {
		return template.getLinkerCommandFile();
	}

	@Override
	public FileData getRuntimeSupportLibrary() {
		return template.getRuntimeSupportLibrary();
	}

	@Override
	public List<FileData> getFiles() {
		return template.getFiles();
	}

	@Override
	public List<ConfigurationData> getConfigurations() {
		return template.getConfigurations();
	}

	@Override
	public Set<PathVariableData> getPathVariables() {
		return template.getPathVariables();
	}

	@Override
	public Set<BuildVariableData> getBuildVariables() {
		return template.getBuildVariables();
	}

	@Override
	public Set<EnvVariableData> getEnvVariables() {
		return template.getEnvVariables();
	}

	@Override
	public Set<CustomToolData> getCustomPostBuildTools() {
		return template.getCustomPostBuildTools();
	}

	@Override
	public Map<String, String> getRawProperties() {
		return template.getRawProperties();
	}

	@Override
	public IInitializer getInitializer() {
		return template.getInitializer();
	}

	@Override
	public String toString() {
		return template.toString();
	}
}
