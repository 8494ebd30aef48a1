package hudson;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public class AbortException extends java.io.IOException {
    public AbortException(String message) {
        super(message);
    }
}
