package jenkins.security;

import hudson.remoting.Callable;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public abstract class MasterToSlaveCallable<V, T extends Throwable> implements Callable<V, T> {}
