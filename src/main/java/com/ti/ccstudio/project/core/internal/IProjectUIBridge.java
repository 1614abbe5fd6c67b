package com.ti.ccstudio.project.core.internal;

import org.eclipse.core.resources.IProject;

/**
 * A facility for communication between the project core and the UI. The project
 * core uses this facility to query or report data that exceeds the scope of
 * project core services, such as interactively question the user, or get the
 * last-selected project from the project explorer. Since the project core is
 * not scoped to include any UI manipulation, when the project core needs data
 * from the UI, it asks this bridge.
 */
public interface IProjectUIBridge {
    /**
     * Opens a question dialog for the user to answer.
     *
     * @param title Dialog title
     * @param question The question to put to the user
     * @return true if the user answered yes, false if the user answered no
     */
    boolean openQuestion(String title, String question);

    /**
     * Attempts to determine what project the user is currently working with.
     *
     * @return The context project
     */
    IProject findContextProject();
}
