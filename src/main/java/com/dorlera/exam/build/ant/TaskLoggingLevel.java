/*
 * Names four Ant message priorities for TaskLogger. forLevel maps a numeric priority back to its
 * name.
 */
package com.dorlera.exam.build.ant;

import org.apache.tools.ant.Project;

public enum TaskLoggingLevel {

    DEBUG(Project.MSG_DEBUG),
    WARN(Project.MSG_WARN),
    INFO(Project.MSG_INFO),
    ERROR(Project.MSG_ERR);

    private final int msgLevel;

    private TaskLoggingLevel(int msgLevel) {
        this.msgLevel = msgLevel;
    }

    public int getMsgLevel() {
        return msgLevel;
    }

    /**
     * Linear scan over the four values; any other priority, such as Ant's MSG_VERBOSE, throws
     * IllegalArgumentException.
     */
    public static TaskLoggingLevel forLevel(int msgLevel) {
        for (TaskLoggingLevel value : values()) {
            if (msgLevel == value.getMsgLevel()) {
                return value;
            }
        }

        throw new IllegalArgumentException("No such logging level [" + msgLevel + "]");
    }
}
