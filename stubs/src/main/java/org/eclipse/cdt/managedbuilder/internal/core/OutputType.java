/* Stand-in for Eclipse CDT's OutputType (not available here): the files a tool produces. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IManagedOutputNameProvider;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.ITool;

public class OutputType extends BuildObject implements IOutputType {
	private final IOutputType superClass;
	private final List<String> outputExtensions = new ArrayList<>();
	/* package: read and written by ManagedBuildStore */ String outputPrefix;
	private final List<String> outputNames = new ArrayList<>();
	private String buildVariable;
	private String namePattern;
	private Boolean primaryOutput;
	private IManagedOutputNameProvider nameProvider;
	private String nameProviderClassName;

	public OutputType(IOutputType superClass, String id, String name, boolean isExtensionElement) {
		super(id, name, isExtensionElement);
		this.superClass = superClass;
	}

	@Override
	protected IBuildObject getSuperObject() {
		return superClass;
	}

	public void addOutputExtension(String extension) {
		outputExtensions.add(extension);
	}

	@Override
	public String[] getOutputExtensions(ITool tool) {
		if (outputExtensions.isEmpty() && superClass != null)
			return superClass.getOutputExtensions(tool);
		return outputExtensions.toArray(new String[0]);
	}

	@Override
	public boolean isOutputExtension(ITool tool, String ext) {
		for (String e : getOutputExtensions(tool))
			if (e.equals(ext))
				return true;
		return false;
	}

	@Override
	public String getOutputPrefix() {
		if (outputPrefix == null && superClass != null)
			return superClass.getOutputPrefix();
		return outputPrefix == null ? "" : outputPrefix; //$NON-NLS-1$
	}

	@Override
	public void setOutputPrefix(String prefix) {
		this.outputPrefix = prefix;
	}

	public void addOutputName(String outputName) {
		outputNames.add(outputName);
	}

	@Override
	public String[] getOutputNames() {
		if (outputNames.isEmpty() && superClass != null)
			return superClass.getOutputNames();
		return outputNames.toArray(new String[0]);
	}

	@Override
	public String getNamePattern() {
		if (namePattern == null && superClass != null)
			return superClass.getNamePattern();
		return namePattern;
	}

	public void setNamePattern(String namePattern) {
		this.namePattern = namePattern;
	}

	@Override
	public String getBuildVariable() {
		if (buildVariable == null && superClass != null)
			return superClass.getBuildVariable();
		return buildVariable == null ? "" : buildVariable; //$NON-NLS-1$
	}

	public void setBuildVariable(String buildVariable) {
		this.buildVariable = buildVariable;
	}

	@Override
	public boolean getPrimaryOutput() {
		if (primaryOutput == null)
			return superClass != null && superClass.getPrimaryOutput();
		return primaryOutput;
	}

	public void setPrimaryOutput(boolean primaryOutput) {
		this.primaryOutput = primaryOutput;
	}

	@Override
	public IManagedOutputNameProvider getNameProvider() {
		if (nameProvider == null && nameProviderClassName != null)
			nameProvider = instantiate(nameProviderClassName, IManagedOutputNameProvider.class);
		if (nameProvider == null && superClass != null)
			return superClass.getNameProvider();
		return nameProvider;
	}

	public void setNameProvider(IManagedOutputNameProvider nameProvider) {
		this.nameProvider = nameProvider;
	}

	public void setNameProviderClassName(String className) {
		this.nameProviderClassName = className;
		this.nameProvider = null;
	}
}
