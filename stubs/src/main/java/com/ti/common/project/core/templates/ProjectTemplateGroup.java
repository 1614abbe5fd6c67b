/* Stand-in for the maker's platform ProjectTemplateGroup (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.templates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named group of project templates.
 */
public class ProjectTemplateGroup {

	private final String id;
	private final String name;
	private final List<ProjectTemplateReference> templates = new ArrayList<ProjectTemplateReference>();

	public ProjectTemplateGroup(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public List<ProjectTemplateReference> getTemplates() {
		return Collections.unmodifiableList(templates);
	}

	public void addTemplate(ProjectTemplateReference template) {
		templates.add(template);
	}
}
