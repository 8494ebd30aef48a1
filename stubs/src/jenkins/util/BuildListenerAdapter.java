package jenkins.util;

import hudson.model.BuildListener;
import hudson.model.TaskListener;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public final class BuildListenerAdapter {
    public static BuildListener wrap(TaskListener listener) {
        return listener::getLogger;
    }
}
