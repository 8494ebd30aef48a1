package hudson.remoting;

import java.io.IOException;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public class VirtualChannel {
    /** Runs the callable here: the controller and the agent are one machine. */
    public <V, T extends Throwable> V call(Callable<V, T> callable) throws IOException, T, InterruptedException {
        return callable.call();
    }
}
