package io.jenkins.plugins.secone.security.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.jenkins.plugins.secone.security.pojo.Threshold;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MobileScanGateTest {

    private static List<String> gate(Map<String, Integer> counts, String high) {
        return MobileScanGate.evaluate(counts, null, new Threshold(null, high, null, null, null), null);
    }

    @Test
    void severityLimits() {
        assertEquals(List.of("High Vulnerability Threshold breached. Found: 3, Allowed: 3"),
                gate(Map.of("High", 3), "3"), "a limit equal to the count breaches");
        assertTrue(gate(Map.of("High", 2), "3").isEmpty());
        assertTrue(gate(Map.of("High", 0), "0").isEmpty(), "a zero count never breaches");
        assertEquals(1, gate(Map.of("High", 1), "0").size());
        for (String disabled : new String[] {"-1", "+1", "2.5", "two", " "}) {
            assertTrue(gate(Map.of("High", 9), disabled).isEmpty(), disabled + " disables the tier");
        }
        assertEquals(1, gate(Map.of("HIGH", 1), "1").size(), "tier keys match case-insensitively");
    }

    @Test
    void minimumScore() {
        assertTrue(MobileScanGate.evaluate(Map.of(), 70, null, 70).isEmpty(), "a score equal to the minimum passes");
        assertEquals(List.of("Score threshold breached. Found: 69, Minimum: 70"),
                MobileScanGate.evaluate(Map.of(), 69, null, 70));
        assertTrue(MobileScanGate.evaluate(Map.of(), null, null, 70).isEmpty(), "no score, no score gate");
    }
}
