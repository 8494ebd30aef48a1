package io.jenkins.plugins.secone.security.pojo;

import org.kohsuke.stapler.DataBoundConstructor;

/**
 * Severity-count limits and the action on a breach, bound from the job configuration as a nested object.
 * A limit that is blank or not a plain number is not enforced (see MobileScanGate).
 */
public class Threshold {

    private final String criticalThreshold;
    private final String highThreshold;
    private final String mediumThreshold;
    private final String lowThreshold;
    private final String statusAction;

    @DataBoundConstructor
    public Threshold(String criticalThreshold, String highThreshold, String mediumThreshold, String lowThreshold,
            String statusAction) {
        this.criticalThreshold = criticalThreshold;
        this.highThreshold = highThreshold;
        this.mediumThreshold = mediumThreshold;
        this.lowThreshold = lowThreshold;
        this.statusAction = statusAction;
    }

    public String getCriticalThreshold() {
        return criticalThreshold;
    }

    public String getHighThreshold() {
        return highThreshold;
    }

    public String getMediumThreshold() {
        return mediumThreshold;
    }

    public String getLowThreshold() {
        return lowThreshold;
    }

    public String getStatusAction() {
        return statusAction;
    }
}
