package hudson.tasks;

import hudson.model.AbstractProject;
import hudson.model.Descriptor;

/** Stand-in for the Jenkins API (Jenkins itself is not available here): only what this plug-in calls. */
public abstract class BuildStepDescriptor<T> extends Descriptor<T> {
    public abstract boolean isApplicable(Class<? extends AbstractProject> jobType);
}
