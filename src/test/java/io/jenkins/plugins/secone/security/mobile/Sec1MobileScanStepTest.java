package io.jenkins.plugins.secone.security.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.AbortException;
import hudson.FilePath;
import hudson.util.ListBoxModel;

import io.jenkins.plugins.secone.security.pojo.Threshold;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.kohsuke.stapler.DataBoundSetter;
import org.w3c.dom.Element;

/** The step's checks that need no server, and its configuration form. */
class Sec1MobileScanStepTest {

    @Test
    void validateArtifactUrl() throws Exception {
        Sec1MobileScanStep.validateArtifactUrl("https://repo.example/artifactory/apps/1.2/App-1.2.APK?x=1");
        for (String refused : new String[] {
                "ftp://repo.example/app.apk", "https:///app.apk", "https://user:pass@repo.example/app.apk",
                "https://user@repo.example/app.apk", "https://repo.example/app.zip", "https://repo example/app.apk"}) {
            assertThrows(AbortException.class, () -> Sec1MobileScanStep.validateArtifactUrl(refused), refused);
        }
    }

    @Test
    void describeError() {
        assertEquals("Scan submission failed: HTTP 404 artifact_not_found - gone (Artifactory has no file at this URL;"
                        + " check the URL the publish step produced)",
                Sec1MobileScanStep.describeError("Scan submission",
                        new MobileApi.Response(404, "{\"error\":\"artifact_not_found\",\"detail\":\"gone\"}")));
        assertEquals("Status check failed: HTTP 401 - <html>Login</html> (check the API key credential)",
                Sec1MobileScanStep.describeError("Status check", new MobileApi.Response(401, " <html>Login</html>\n")));
    }

    @Test
    void resolveBreachAction() {
        var step = new Sec1MobileScanStep(null, null);
        assertEquals("fail", step.resolveBreachAction());
        step.setThreshold(new Threshold(null, null, null, null, " Unstable "));
        assertEquals("unstable", step.resolveBreachAction());
        step.setActionOnThresholdBreached("CONTINUE");
        assertEquals("continue", step.resolveBreachAction(), "the job field wins");
        step.setActionOnThresholdBreached("ignore");
        assertEquals("unstable", step.resolveBreachAction(), "an unknown value is skipped");
    }

    @Test
    void resolveBinary(@TempDir Path dir) throws Exception {
        Files.createDirectories(dir.resolve("out/a"));
        Files.createDirectories(dir.resolve("out/b"));
        Files.writeString(dir.resolve("out/a/app.apk"), "x");
        Files.writeString(dir.resolve("out/b/app.apk"), "x");
        Files.writeString(dir.resolve("out/a/app.ipa"), "x");
        var workspace = new FilePath(dir.toFile());
        assertEquals(dir.resolve("out/b/app.apk").toString(),
                Sec1MobileScanStep.resolveBinary(workspace, "out/b/app.apk").getRemote());
        assertEquals("app.ipa", Sec1MobileScanStep.resolveBinary(workspace, "**/*.ipa").getName());
        var none = assertThrows(AbortException.class, () -> Sec1MobileScanStep.resolveBinary(workspace, "**/*.aab"));
        assertTrue(none.getMessage().startsWith("No file matches binaryPath"));
        var several = assertThrows(AbortException.class, () -> Sec1MobileScanStep.resolveBinary(workspace, "**/*.apk"));
        assertTrue(several.getMessage().contains("matches 2 files"));
        assertThrows(AbortException.class, () -> Sec1MobileScanStep.resolveBinary(workspace, "out"), "a folder");
    }

    @Test
    void scanTypesNeedConfigurePermission() {
        var descriptor = new Sec1MobileScanStep.DescriptorImpl();
        assertEquals(Arrays.asList("owasp", "quick", "compliance", "deep"),
                descriptor.doFillScanTypeItems(permission -> true).stream().map(ListBoxModel.Option::value).toList());
        assertTrue(descriptor.doFillScanTypeItems(permission -> false).isEmpty());
    }

    /** Every name in config.jelly is one that the step, or Threshold inside the threshold block, binds. */
    @Test
    void configFormBindsEveryProperty() throws Exception {
        var form = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getClass().getResourceAsStream("Sec1MobileScanStep/config.jelly"));
        var stepNames = new TreeSet<String>();
        var thresholdNames = new TreeSet<String>();
        var elements = form.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++) {
            var element = (Element) elements.item(i);
            var grandparent = element.getParentNode().getParentNode();
            boolean inBlock = grandparent != null && grandparent.getNodeName().equals("f:optionalBlock");
            for (String attribute : new String[] {"field", "name"}) {
                if (element.hasAttribute(attribute)) {
                    (inBlock ? thresholdNames : stepNames).add(element.getAttribute(attribute));
                }
            }
        }
        var stepBound = bound(Sec1MobileScanStep.class);
        stepBound.remove("applyThreshold"); // the threshold block stands for it
        assertEquals(stepBound, stepNames);
        assertEquals(bound(Threshold.class), thresholdNames);
    }

    private static Set<String> bound(Class<?> type) throws Exception {
        var names = new Properties();
        names.load(type.getResourceAsStream(type.getSimpleName() + ".stapler"));
        var bound = new TreeSet<>(Arrays.asList(names.getProperty("constructor").split(",")));
        for (Method m : type.getMethods()) {
            if (m.isAnnotationPresent(DataBoundSetter.class)) {
                bound.add(Character.toLowerCase(m.getName().charAt(3)) + m.getName().substring(4));
            }
        }
        return bound;
    }
}
