package hudson.model;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public interface BuildListener extends TaskListener {}
