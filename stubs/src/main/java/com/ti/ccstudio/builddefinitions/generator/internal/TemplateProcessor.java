/* Stand-in for the platform's build definitions template processor (not available here): only the members this plug-in uses. */
package com.ti.ccstudio.builddefinitions.generator.internal;

import com.ti.ccstudio.builddefinitions.generator.BuildDefinitionsGenerator.ISAFamilyDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns a tool definition template into a tool definition file for one ISA family and definition
 * version. The template is looked up under {@code <root>/templates} first, then under
 * {@code <root>}. These placeholders are replaced:
 * <ul>
 * <li>{@code ${isaFamily.id}}, {@code ${isaFamily.name}}, {@code ${isaFamily.buildToolFamilyName}}</li>
 * <li>{@code ${version}}: the definition version</li>
 * <li>{@code ${versionSuffix}}: the definition version as build definition ids carry it, e.g. {@code v5_2} for 5.2</li>
 * </ul>
 */
public class TemplateProcessor {
	private final File root;
	private final Map<String, String> variables = new LinkedHashMap<String, String>();

	public TemplateProcessor(File root, ISAFamilyDescriptor isaFamily, String version) {
		this.root = root;
		variables.put("isaFamily.id", isaFamily.id); //$NON-NLS-1$
		variables.put("isaFamily.name", isaFamily.name); //$NON-NLS-1$
		variables.put("isaFamily.buildToolFamilyName", isaFamily.buildToolFamilyName); //$NON-NLS-1$
		variables.put("version", version); //$NON-NLS-1$
		variables.put("versionSuffix", version != null ? "v" + version.replace('.', '_') : null); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Writes the processed template to the output file (creating its directory).
	 *
	 * @param templateFilePath template path relative to the template root
	 * @throws IOException if the template cannot be found or read, or the output not written
	 */
	public void run(String templateFilePath, File outputFile) throws IOException {
		if (templateFilePath == null) {
			throw new FileNotFoundException("no template"); //$NON-NLS-1$
		}
		File template = new File(new File(root, "templates"), templateFilePath); //$NON-NLS-1$
		if (!template.isFile()) {
			template = new File(root, templateFilePath);
		}
		String text = new String(Files.readAllBytes(template.toPath()), StandardCharsets.UTF_8);
		for (Map.Entry<String, String> v : variables.entrySet()) {
			text = text.replace("${" + v.getKey() + "}", v.getValue() != null ? v.getValue() : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		File dir = outputFile.getAbsoluteFile().getParentFile();
		if (dir != null) {
			dir.mkdirs();
		}
		Files.write(outputFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
