/* Stand-in for Eclipse CDT's OutputType (not available here): the files a tool produces. */
package org.eclipse.cdt.managedbuilder.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.cdt.managedbuilder.core.IManagedOutputNameProvider;
import org.eclipse.cdt.managedbuilder.core.IOutputType;
import org.eclipse.cdt.managedbuilder.core.ITool;

public class OutputType extends FileType<IOutputType> implements IOutputType {
	/* package: read and written by ManagedBuildStore */ String outputPrefix;
	private final List<String> outputNames = new ArrayList<>();
	private String namePattern;
	private Boolean primaryOutput;
	private IManagedOutputNameProvider nameProvider;
	private String nameProviderClassName;
	private String optionId;

	public OutputType(IOutputType superClass, String id, String name, boolean isExtensionElement) {
		super(superClass, id, name, isExtensionElement, IOutputType::getOutputExtensions, IOutputType::getBuildVariable);
	}

	public void addOutputExtension(String extension) {
		addExtension(extension);
	}

	@Override
	public String[] getOutputExtensions(ITool tool) {
		return extensions(tool);
	}

	@Override
	public String getOutputPrefix() {
		return inherit(outputPrefix, superClass, s -> s.getOutputPrefix(), ""); //$NON-NLS-1$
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
		return inherit(namePattern, superClass, s -> s.getNamePattern(), null);
	}

	public void setNamePattern(String namePattern) {
		this.namePattern = namePattern;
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
		return inherit(nameProvider, superClass, s -> s.getNameProvider(), null);
	}

	public void setNameProviderClassName(String className) {
		this.nameProviderClassName = className;
		this.nameProvider = null;
	}

	@Override
	public String getOptionId() {
		return inherit(optionId, superClass, s -> s.getOptionId(), null);
	}

	public void setOptionId(String optionId) {
		this.optionId = optionId;
	}
}
