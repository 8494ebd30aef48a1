package jenkins.model;

import hudson.PluginManager;
import hudson.security.Permission;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public final class Jenkins {
    public static final Permission ADMINISTER = new Permission();
    private static final Jenkins INSTANCE = new Jenkins();

    public static Jenkins get() {
        return INSTANCE;
    }

    public static Jenkins getInstanceOrNull() {
        return INSTANCE;
    }

    /** No security realm is set up here, so, as in such a Jenkins, everyone may do everything. */
    public boolean hasPermission(Permission permission) {
        return true;
    }

    public PluginManager getPluginManager() {
        return new PluginManager();
    }
}
