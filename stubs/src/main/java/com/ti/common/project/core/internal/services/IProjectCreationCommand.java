/* Stand-in for the platform plug-in's IProjectCreationCommand (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.services;

/** Command describing a project to create; it carries the same settings as a modification command. */
public interface IProjectCreationCommand extends IProjectModificationCommand {
}
