package hudson.util;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public final class Secret {
    private final String value;

    private Secret(String value) {
        this.value = value;
    }

    public static Secret fromString(String value) {
        return new Secret(value);
    }

    public String getPlainText() {
        return value;
    }
}
