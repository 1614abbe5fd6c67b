/* Stand-in for the host's compiler plug-ins (not available here): a codegen tool factory whose build definition
   templates are this bundle's templates/ folder. */
package com.ti.ccstudio.project.core.example;

import com.ti.ccstudio.buildmodel.ACodegenToolFactory;
import com.ti.ccstudio.buildmodel.CodegenToolDefinition;
import com.ti.ccstudio.buildmodel.CodegenToolDescriptor;
import com.ti.ccstudio.buildmodel.CodegenToolType;
import com.ti.ccstudio.devicemodel.ISAFamily;
import com.ti.common.core.ICommonTypes.ToolChain;
import com.ti.common.project.core.Version;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Answers no types, definitions or descriptors of its own, so that the plug-in's base classes serve every tool
 * chain; what it adds is the templates of the tool chains' build definitions.
 */
public class StandInCodegenToolFactory extends ACodegenToolFactory {

	private boolean templatesExtracted;

	@Override
	protected synchronized Bundle getHostBundle() {
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		if (!templatesExtracted) {
			templatesExtracted = true;
			extractTemplates(bundle);
		}
		return bundle;
	}

	/**
	 * When this bundle is a folder on the class path, the framework connector (Atomos 1.0.0) names the folder's
	 * entries wrongly (it tests each path segment against the working folder), so that the framework can't extract
	 * the templates folder as a whole for {@link FileLocator#toFileURL}: its files are extracted one by one first.
	 */
	private static void extractTemplates(Bundle bundle) {
		try {
			File root = new File(StandInCodegenToolFactory.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			Path templates = new File(root, "templates").toPath();
			if (!Files.isDirectory(templates)) {
				return; // a jar: its entries are listed right
			}
			try (Stream<Path> files = Files.walk(templates)) {
				for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
					URL entry = bundle.getEntry(root.toPath().relativize(file).toString().replace(File.separatorChar, '/'));
					if (entry != null) {
						FileLocator.toFileURL(entry);
					}
				}
			}
		} catch (IOException | URISyntaxException | RuntimeException x) {
			// the templates stay where the framework finds them
		}
	}

	@Override
	public CodegenToolType createToolType(ISAFamily isaFamily, ToolChain toolChain) {
		return null;
	}

	@Override
	public CodegenToolDefinition createToolDefinition(Version definitionVersion, CodegenToolType type) {
		return null;
	}

	@Override
	public CodegenToolDescriptor createToolDescriptor(Version descriptorVersion, IPath location,
			CodegenToolDefinition definition) {
		return null;
	}
}
