package hudson.remoting;

import java.io.Serializable;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public interface Callable<V, T extends Throwable> extends Serializable {
    V call() throws T;
}
