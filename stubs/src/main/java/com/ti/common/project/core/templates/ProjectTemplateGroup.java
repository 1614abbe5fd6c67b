/* Stand-in for the maker's platform ProjectTemplateGroup (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.templates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named group of project templates and nested groups.
 */
public class ProjectTemplateGroup {

	private final String id;
	private final String name;
	private final List<ProjectTemplateGroup> groups = new ArrayList<ProjectTemplateGroup>();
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

	public List<ProjectTemplateGroup> getGroups() {
		return Collections.unmodifiableList(groups);
	}

	public List<ProjectTemplateReference> getTemplates() {
		return Collections.unmodifiableList(templates);
	}

	public void addGroup(ProjectTemplateGroup group) {
		groups.add(group);
	}

	public void addTemplate(ProjectTemplateReference template) {
		templates.add(template);
	}
}
