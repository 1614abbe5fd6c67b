/* Stand-in for the platform plug-in's SourceSpecificOptionApplicability (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.options;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IHoldsOptions;
import org.eclipse.cdt.managedbuilder.core.IOption;
import org.eclipse.cdt.managedbuilder.core.IOptionApplicability;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentType;

/**
 * Applicability of an option that only applies to sources of some content types (e.g. C only). The
 * content type ids are given to the constructor or, when created from an extension, as the comma
 * separated initialization data. Such options stay out of the common command line; the command line
 * generator adds them per source file through {@link #isApplicableTo(String)}.
 */
public class SourceSpecificOptionApplicability implements IOptionApplicability, IExecutableExtension {

	private final Set<String> contentTypeIds = new LinkedHashSet<String>();

	public SourceSpecificOptionApplicability() {
	}

	public SourceSpecificOptionApplicability(String... contentTypeIds) {
		this.contentTypeIds.addAll(Arrays.asList(contentTypeIds));
	}

	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		if (data instanceof String) {
			for (String id : ((String) data).split(",")) { //$NON-NLS-1$
				if (!id.isBlank()) {
					contentTypeIds.add(id.trim());
				}
			}
		}
	}

	/** @return whether the source file is of one of the content types (or kinds of them) */
	public boolean isApplicableTo(String sourceFileName) {
		if (sourceFileName == null) {
			return false;
		}
		for (IContentType type : Platform.getContentTypeManager().findContentTypesFor(sourceFileName)) {
			for (String id : contentTypeIds) {
				IContentType wanted = Platform.getContentTypeManager().getContentType(id);
				if (wanted != null && type.isKindOf(wanted)) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public boolean isOptionUsedInCommandLine(IBuildObject configuration, IHoldsOptions holder, IOption option) {
		return false;
	}
}
