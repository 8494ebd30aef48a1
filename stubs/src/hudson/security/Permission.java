package hudson.security;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public final class Permission {}
