/* Stand-in for Eclipse CDT's FileContextData (not available here): the input and output file of a tool as a macro context. */
package org.eclipse.cdt.managedbuilder.internal.macros;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.macros.IOptionContextData;
import org.eclipse.core.runtime.IPath;

public class FileContextData {
	private final IPath inputFileLocation;
	private final IPath outputFileLocation;
	private final IOption option;
	private final IBuildObject optionHolder;

	public FileContextData(IPath inputFileLocation, IPath outputFileLocation, IOption option, IBuildObject optionHolder) {
		this.inputFileLocation = inputFileLocation;
		this.outputFileLocation = outputFileLocation;
		this.option = option;
		this.optionHolder = optionHolder;
	}

	public IPath getInputFileLocation() {
		return inputFileLocation;
	}

	public IPath getOutputFileLocation() {
		return outputFileLocation;
	}

	public IBuildObject getOptionHolder() {
		return optionHolder;
	}

	/** The option context, or null when no option was given. */
	public IOptionContextData getOptionContextData() {
		if (option == null)
			return null;
		return new OptionContextData(option, optionHolder instanceof IHoldsOptions ? (IHoldsOptions) optionHolder : null);
	}
}
