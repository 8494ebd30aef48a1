package hudson;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public class PluginManager {
    /** No plug-in is installed here. */
    public PluginWrapper getPlugin(String shortName) {
        return null;
    }
}
