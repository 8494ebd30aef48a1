/*
 * Turns per-severity finding counts and an assessment score into a list of breach messages.
 * evaluate runs check on four severity tiers, which reads counts through count, then compares the
 * score with the minimum.
 */
package io.jenkins.plugins.secone.security.mobile;

import io.jenkins.plugins.secone.security.pojo.Threshold;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

/**
 * Pure policy gate for Mobile Security assessments: severity-count thresholds
 * (a positive count at/over the limit breaches) plus a minimum-score gate.
 */
public final class MobileScanGate {
    private MobileScanGate() {}

    /** Returns human-readable breach messages; empty means the gate passed. */
    public static List<String> evaluate(Map<String, Integer> bySeverity, Integer score, Threshold threshold,
            Integer minScore) {
        List<String> breaches = new ArrayList<>();
        if (threshold != null) {
            check(breaches, bySeverity, "Critical", threshold.getCriticalThreshold());
            check(breaches, bySeverity, "High", threshold.getHighThreshold());
            check(breaches, bySeverity, "Medium", threshold.getMediumThreshold());
            check(breaches, bySeverity, "Low", threshold.getLowThreshold());
        }
        // The score gate is skipped if either value is null; equality passes, so score 70 with
        // minimum 70 adds nothing.
        if (minScore != null && score != null && score < minScore) {
            breaches.add("Score threshold breached. Found: " + score + ", Minimum: " + minScore);
        }
        return breaches;
    }

    static int count(Map<String, Integer> bySeverity, String tier) {
        if (bySeverity == null) {
            return 0;
        }
        // Keys match case-insensitively; the first non-null match in map iteration order wins, and
        // a missing tier counts as 0.
        for (Map.Entry<String, Integer> e : bySeverity.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(tier)
                    && e.getValue() != null) {
                return e.getValue();
            }
        }
        return 0;
    }

    private static void check(List<String> breaches, Map<String, Integer> bySeverity, String tier, String limit) {
        String value = StringUtils.trimToNull(limit);
        // isDigits rejects signs and decimals, so "-1" or "2.5" leave the tier unenforced.
        if (value == null || !NumberUtils.isDigits(value)) {
            return; // unset / non-numeric limit -> not enforced
        }
        int count = count(bySeverity, tier);
        // A zero count never breaches, even with limit 0; with limit 3, count 3 breaches but 2
        // does not.
        if (count != 0 && count >= Integer.parseInt(value)) {
            breaches.add(tier + " Vulnerability Threshold breached. Found: " + count + ", Allowed: " + value);
        }
    }
}
