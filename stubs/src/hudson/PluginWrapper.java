package hudson;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public abstract class PluginWrapper {
    public abstract String getVersion();
}
