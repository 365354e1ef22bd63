/*
 * Forwards messages to the Ant project's log, converting each TaskLoggingLevel to Ant's numeric
 * priority through getMsgLevel.
 */
package com.dorlera.exam.build.ant;

import org.apache.tools.ant.Project;

public final class TaskLogger {

    private final Project antProject;

    public TaskLogger(Project antProject) {
        this.antProject = antProject;
    }

    public void log(String message, TaskLoggingLevel loggingLevel) {
        antProject.log(message, loggingLevel.getMsgLevel());
    }

    public void log(String message, Throwable throwable, TaskLoggingLevel loggingLevel) {
        antProject.log(message, throwable, loggingLevel.getMsgLevel());
    }
}
