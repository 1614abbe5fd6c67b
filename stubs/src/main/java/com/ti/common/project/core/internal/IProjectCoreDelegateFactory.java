/* Stand-in for the platform plug-in's IProjectCoreDelegateFactory (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal;

import com.ti.common.project.core.internal.build.ICommandLineGenerationParticipant;
import com.ti.common.project.core.internal.build.ILanguageSettingsContributor;
import com.ti.common.project.core.internal.build.IMakefileGenerationParticipant;
import com.ti.common.project.core.products.ProductDiscoveryManager;
import com.ti.common.project.core.products.reader.ProductManifestReader;

/**
 * Supplies the optional participants a product plug-in contributes to the project core. A getter returns
 * null when the factory contributes nothing of that kind.
 */
public interface IProjectCoreDelegateFactory {

	ICommandLineGenerationParticipant getCommandLineGenerationParticipant();

	IMakefileGenerationParticipant getMakefileGenerationParticipant();

	ILanguageSettingsContributor getLanguageSettingsContributor();

	ProductDiscoveryManager.IParticipant getProductDiscoveryParticipant();

	ProductManifestReader.IDelegate getProductManifestReaderDelegate();

	/** Base for factories: contributes nothing until a getter is overridden. */
	class Impl implements IProjectCoreDelegateFactory {

		@Override
		public ICommandLineGenerationParticipant getCommandLineGenerationParticipant() {
			return null;
		}

		@Override
		public IMakefileGenerationParticipant getMakefileGenerationParticipant() {
			return null;
		}

		@Override
		public ILanguageSettingsContributor getLanguageSettingsContributor() {
			return null;
		}

		@Override
		public ProductDiscoveryManager.IParticipant getProductDiscoveryParticipant() {
			return null;
		}

		@Override
		public ProductManifestReader.IDelegate getProductManifestReaderDelegate() {
			return null;
		}
	}
}
