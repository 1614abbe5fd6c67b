/* Stand-in for the maker's platform ProjectTemplate (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.templates;

import com.ti.common.project.core.OutputType;
import com.ti.common.project.core.Version;
import com.ti.common.project.core.products.IProduct;
import com.ti.common.project.core.products.IProductType;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.ProductReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A project template assembled piece by piece, e.g. from a project spec.
 */
public class ProjectTemplate implements IProjectTemplate {

	private final String id;
	private final String name;
	private String description;
	private OutputType outputType;
	/** <code>null</code> while the template names none (the project then gets the default ones). */
	private Set<String> configurationNames;
	private final Set<ProductReference> products = new LinkedHashSet<ProductReference>();
	private final Set<String> requiredVariables = new LinkedHashSet<String>();
	private String compilerBuildOptions;
	private String compilerBuildOptions_c;
	private String compilerBuildOptions_cpp;
	private String compilerBuildOptions_asm;
	private String linkerBuildOptions;
	private String archiverBuildOptions;
	private String sysConfigBuildOptions;
	private String optiShareBuildOptions;
	private String optiShareLinkerBuildOptions;
	private String optiShareOptimizedOutputPattern;
	private String optiShareOptimizedLinkInfoPattern;
	private String hexBuildOptions;
	private String objcopyBuildOptions;
	private Boolean enableSysConfigTool;
	private boolean enableOptiShareTool;
	private boolean enableHexTool;
	private boolean enableObjcopyTool;
	private String preBuildStep;
	private String postBuildStep;
	private final Set<String> declaredImports = new LinkedHashSet<String>();
	private final Map<String, String> definedExports = new LinkedHashMap<String, String>();
	private FileData linkerCommandFile;
	private FileData runtimeSupportLibrary;
	private final List<FileData> files = new ArrayList<FileData>();
	private final List<ConfigurationData> configurations = new ArrayList<ConfigurationData>();
	private final Set<PathVariableData> pathVariables = new LinkedHashSet<PathVariableData>();
	private final Set<BuildVariableData> buildVariables = new LinkedHashSet<BuildVariableData>();
	private final Set<EnvVariableData> envVariables = new LinkedHashSet<EnvVariableData>();
	private final Set<CustomToolData> customPostBuildTools = new LinkedHashSet<CustomToolData>();
	private final Map<String, String> properties = new LinkedHashMap<String, String>();
	private IInitializer initializer;

	public ProjectTemplate(String id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public OutputType getOutputType() {
		return outputType;
	}

	@Override
	public Set<String> getConfigurationNames() {
		return configurationNames;
	}

	@Override
	public Set<ProductReference> getProducts() {
		return products;
	}

	@Override
	public Set<String> getRequiredVariables() {
		return requiredVariables;
	}

	@Override
	public String getCompilerBuildOptions() {
		return compilerBuildOptions;
	}

	@Override
	public String getCompilerBuildOptions_c() {
		return compilerBuildOptions_c;
	}

	@Override
	public String getCompilerBuildOptions_cpp() {
		return compilerBuildOptions_cpp;
	}

	@Override
	public String getCompilerBuildOptions_asm() {
		return compilerBuildOptions_asm;
	}

	@Override
	public String getLinkerBuildOptions() {
		return linkerBuildOptions;
	}

	@Override
	public String getArchiverBuildOptions() {
		return archiverBuildOptions;
	}

	@Override
	public String getSysConfigBuildOptions() {
		return sysConfigBuildOptions;
	}

	@Override
	public String getOptiShareBuildOptions() {
		return optiShareBuildOptions;
	}

	@Override
	public String getOptiShareLinkerBuildOptions() {
		return optiShareLinkerBuildOptions;
	}

	@Override
	public String getOptiShareOptimizedOutputPattern() {
		return optiShareOptimizedOutputPattern;
	}

	@Override
	public String getOptiShareOptimizedLinkInfoPattern() {
		return optiShareOptimizedLinkInfoPattern;
	}

	@Override
	public String getHexBuildOptions() {
		return hexBuildOptions;
	}

	@Override
	public String getObjcopyBuildOptions() {
		return objcopyBuildOptions;
	}

	@Override
	public Boolean getEnableSysConfigTool() {
		return enableSysConfigTool;
	}

	@Override
	public boolean getEnableOptiShareTool() {
		return enableOptiShareTool;
	}

	@Override
	public boolean getEnableHexTool() {
		return enableHexTool;
	}

	@Override
	public boolean getEnableObjcopyTool() {
		return enableObjcopyTool;
	}

	@Override
	public String getPreBuildStep() {
		return preBuildStep;
	}

	@Override
	public String getPostBuildStep() {
		return postBuildStep;
	}

	@Override
	public Set<String> getDeclaredImports() {
		return declaredImports;
	}

	@Override
	public Map<String, String> getDefinedExports() {
		return definedExports;
	}

	@Override
	public FileData getLinkerCommandFile() {
		return linkerCommandFile;
	}

	@Override
	public FileData getRuntimeSupportLibrary() {
		return runtimeSupportLibrary;
	}

	@Override
	public List<FileData> getFiles() {
		return files;
	}

	@Override
	public List<ConfigurationData> getConfigurations() {
		return configurations;
	}

	@Override
	public Set<PathVariableData> getPathVariables() {
		return pathVariables;
	}

	@Override
	public Set<BuildVariableData> getBuildVariables() {
		return buildVariables;
	}

	@Override
	public Set<EnvVariableData> getEnvVariables() {
		return envVariables;
	}

	@Override
	public Set<CustomToolData> getCustomPostBuildTools() {
		return customPostBuildTools;
	}

	@Override
	public Map<String, String> getRawProperties() {
		return properties;
	}

	@Override
	public IInitializer getInitializer() {
		return initializer;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setOutputType(OutputType outputType) {
		this.outputType = outputType;
	}

	public void setConfigurationNames(Set<String> configurationNames) {
		this.configurationNames = configurationNames == null ? null : new LinkedHashSet<String>(configurationNames);
	}

	public void setRequiredVariables(Set<String> requiredVariables) {
		this.requiredVariables.clear();
		if (requiredVariables != null)
			this.requiredVariables.addAll(requiredVariables);
	}

	public void setCompilerBuildOptions(String compilerBuildOptions) {
		this.compilerBuildOptions = compilerBuildOptions;
	}

	public void setCompilerBuildOptions_c(String compilerBuildOptions_c) {
		this.compilerBuildOptions_c = compilerBuildOptions_c;
	}

	public void setCompilerBuildOptions_cpp(String compilerBuildOptions_cpp) {
		this.compilerBuildOptions_cpp = compilerBuildOptions_cpp;
	}

	public void setCompilerBuildOptions_asm(String compilerBuildOptions_asm) {
		this.compilerBuildOptions_asm = compilerBuildOptions_asm;
	}

	public void setLinkerBuildOptions(String linkerBuildOptions) {
		this.linkerBuildOptions = linkerBuildOptions;
	}

	public void setArchiverBuildOptions(String archiverBuildOptions) {
		this.archiverBuildOptions = archiverBuildOptions;
	}

	public void setSysConfigBuildOptions(String sysConfigBuildOptions) {
		this.sysConfigBuildOptions = sysConfigBuildOptions;
	}

	public void setOptiShareBuildOptions(String optiShareBuildOptions) {
		this.optiShareBuildOptions = optiShareBuildOptions;
	}

	public void setOptiShareLinkerBuildOptions(String optiShareLinkerBuildOptions) {
		this.optiShareLinkerBuildOptions = optiShareLinkerBuildOptions;
	}

	public void setOptiShareOptimizedOutputPattern(String optiShareOptimizedOutputPattern) {
		this.optiShareOptimizedOutputPattern = optiShareOptimizedOutputPattern;
	}

	public void setOptiShareOptimizedLinkInfoPattern(String optiShareOptimizedLinkInfoPattern) {
		this.optiShareOptimizedLinkInfoPattern = optiShareOptimizedLinkInfoPattern;
	}

	public void setHexBuildOptions(String hexBuildOptions) {
		this.hexBuildOptions = hexBuildOptions;
	}

	public void setObjcopyBuildOptions(String objcopyBuildOptions) {
		this.objcopyBuildOptions = objcopyBuildOptions;
	}

	public void setEnableSysConfigTool(Boolean enableSysConfigTool) {
		this.enableSysConfigTool = enableSysConfigTool;
	}

	public void setEnableOptiShareTool(boolean enableOptiShareTool) {
		this.enableOptiShareTool = enableOptiShareTool;
	}

	public void setEnableHexTool(boolean enableHexTool) {
		this.enableHexTool = enableHexTool;
	}

	public void setEnableObjcopyTool(boolean enableObjcopyTool) {
		this.enableObjcopyTool = enableObjcopyTool;
	}

	public void setPreBuildStep(String preBuildStep) {
		this.preBuildStep = preBuildStep;
	}

	public void setPostBuildStep(String postBuildStep) {
		this.postBuildStep = postBuildStep;
	}

	public void setDeclaredImports(Set<String> declaredImports) {
		this.declaredImports.clear();
		if (declaredImports != null)
			this.declaredImports.addAll(declaredImports);
	}

	public void setDefinedExports(Map<String, String> definedExports) {
		this.definedExports.clear();
		if (definedExports != null)
			this.definedExports.putAll(definedExports);
	}

	public void setLinkerCommandFile(FileData linkerCommandFile) {
		this.linkerCommandFile = linkerCommandFile;
	}

	public void setRuntimeSupportLibrary(FileData runtimeSupportLibrary) {
		this.runtimeSupportLibrary = runtimeSupportLibrary;
	}

	/**
	 * Sets the required products from a list "typeId[:version]" separated by ';' or ','. Without a
	 * version, the owner product's version is used for the owner's type, else the highest preferred
	 * version available.
	 */
	public void setProducts(String products, IProduct ownerProduct) {
		this.products.clear();
		if (products == null)
			return;
		for (String entry : products.split("[;,]")) {
			entry = entry.trim();
			if (entry.isEmpty())
				continue;
			int colon = entry.indexOf(':');
			String typeId = colon < 0 ? entry : entry.substring(0, colon).trim();
			Version version = colon < 0 ? null : Version.parse(entry.substring(colon + 1));
			if (version == null) {
				if (ownerProduct != null && (ownerProduct.getType().getId().equals(typeId)
						|| ownerProduct.getType().getLegacyIds().contains(typeId))) {
					version = ownerProduct.getVersion();
				} else {
					IProductType type = ProductDiscoveryManager.INSTANCE.getProductType(typeId);
					version = type == null ? null : ProductDiscoveryManager.INSTANCE.getHighestPreferredVersion(type);
				}
			}
			this.products.add(new ProductReference(typeId, version));
		}
	}

	/** Sets a template property; the value is kept as written (see {@link #getRawProperties()}). */
	public void setProperty(String name, String value, IProduct ownerProduct) {
		properties.put(name, value);
	}

	public void addFile(FileData file) {
		files.add(file);
	}

	public void addConfiguration(ConfigurationData configuration) {
		configurations.add(configuration);
	}

	public void definePathVariable(PathVariableData variable) {
		pathVariables.add(variable);
	}

	public void defineBuildVariable(BuildVariableData variable) {
		buildVariables.add(variable);
	}

	public void defineEnvVariable(EnvVariableData variable) {
		envVariables.add(variable);
	}

	public void addCustomPostBuildTool(CustomToolData tool) {
		customPostBuildTools.add(tool);
	}

	@Override
	public String toString() {
		return id;
	}
}
