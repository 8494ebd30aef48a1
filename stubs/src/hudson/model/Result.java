package hudson.model;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public enum Result {
    SUCCESS, UNSTABLE, FAILURE, ABORTED
}
