package org.jenkinsci.plugins.plaincredentials;

import hudson.util.Secret;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public interface StringCredentials {
    Secret getSecret();
}
