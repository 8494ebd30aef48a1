package hudson.model;

import hudson.security.Permission;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public interface Item {
    Permission CONFIGURE = new Permission();

    boolean hasPermission(Permission permission);
}
