package hudson;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Extension {}
