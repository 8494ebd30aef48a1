package jenkins.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public final class Timer {
    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(2, r -> {
        var thread = new Thread(r, "jenkins.util.Timer");
        thread.setDaemon(true);
        return thread;
    });

    public static ScheduledExecutorService get() {
        return EXECUTOR;
    }
}
