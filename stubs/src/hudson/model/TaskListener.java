package hudson.model;

import java.io.PrintStream;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public interface TaskListener {
    PrintStream getLogger();
}
