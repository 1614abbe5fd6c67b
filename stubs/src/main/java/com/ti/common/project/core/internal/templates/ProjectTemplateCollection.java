/* Stand-in for the platform plug-in's ProjectTemplateCollection (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.templates;

import com.ti.common.project.core.templates.ProjectTemplateGroup;
import com.ti.common.project.core.templates.ProjectTemplateReference;

import java.util.ArrayList;
import java.util.List;

/** Template groups, visited in the order they were added. */
public class ProjectTemplateCollection {

	/** Visitor of a {@link ProjectTemplateCollection}. */
	public interface IProjectTemplateCollectionVisitor {
		/**
		 * @param parentGroup the enclosing group, null for a root group
		 * @return whether to visit the contents of the group
		 */
		boolean visit(ProjectTemplateGroup group, ProjectTemplateGroup parentGroup);

		/** @return whether to go on visiting */
		boolean visit(ProjectTemplateReference template, ProjectTemplateGroup parentGroup);
	}

	private final List<ProjectTemplateGroup> rootGroups = new ArrayList<ProjectTemplateGroup>();

	public ProjectTemplateCollection(List<ProjectTemplateGroup> rootGroups) {
		if (rootGroups != null) {
			this.rootGroups.addAll(rootGroups);
		}
	}

	public void accept(IProjectTemplateCollectionVisitor visitor) {
		for (ProjectTemplateGroup group : rootGroups) {
			if (!visitor.visit(group, null)) {
				continue;
			}
			for (ProjectTemplateReference template : group.getTemplates()) {
				if (!visitor.visit(template, group)) {
					return;
				}
			}
		}
	}

	/** @return the first template with the id, or null */
	public ProjectTemplateReference findTemplate(final String id) {
		final ProjectTemplateReference[] found = new ProjectTemplateReference[1];
		accept(new IProjectTemplateCollectionVisitor() {
			@Override
			public boolean visit(ProjectTemplateGroup group, ProjectTemplateGroup parentGroup) {
				return true;
			}

			@Override
			public boolean visit(ProjectTemplateReference template, ProjectTemplateGroup parentGroup) {
				if (template.getId().equals(id)) {
					found[0] = template;
					return false;
				}
				return true;
			}
		});
		return found[0];
	}
}
