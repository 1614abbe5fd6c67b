/* Stand-in for the platform plug-in's IServiceCommand (not available here): only the members this plug-in calls. */
package com.ti.common.project.core.internal.services;

/** A command object run by a project service ({@link AProjectService#run}). */
public interface IServiceCommand {
}
