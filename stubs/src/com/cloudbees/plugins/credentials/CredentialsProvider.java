package com.cloudbees.plugins.credentials;

import hudson.model.Run;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public final class CredentialsProvider {
    /** The credentials of this one-machine Jenkins by id, filled by the runner or a test. */
    public static final Map<String, Object> STORE = new ConcurrentHashMap<>();

    public static <C> C findCredentialById(String id, Class<C> type, Run<?, ?> run, List<?> domainRequirements) {
        Object credential = STORE.get(id);
        return type.isInstance(credential) ? type.cast(credential) : null;
    }
}
