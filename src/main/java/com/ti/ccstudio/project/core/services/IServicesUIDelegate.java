package com.ti.ccstudio.project.core.services;

import com.ti.ccstudio.project.core.services.ProjectCreator.CCSProjectCreationCommand;

/**
 * Delegate through which the project services hand work to the user interface. A UI bundle
 * contributes it through the {@code com.ti.ccstudio.project.core.servicesUIDelegate} extension point.
 */
public interface IServicesUIDelegate
{
    /**
     * Lets the user complete the given project creation command, e.g. in the new project wizard.
     *
     * @param creator the project creator that was asked to run the command
     * @param cmd the command to complete
     */
    void run(ProjectCreator creator, CCSProjectCreationCommand cmd);
}
