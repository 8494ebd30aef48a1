package io.jenkins.plugins.secone.security.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cloudbees.plugins.credentials.CredentialsProvider;
import com.sun.net.httpserver.HttpServer;

import hudson.EnvVars;
import hudson.model.Result;
import hudson.util.Secret;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import jenkins.tasks.SimpleBuildStep;

import org.jenkinsci.plugins.plaincredentials.StringCredentials;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.JenkinsRunner;
import standin.MobileScanApiServer;

/** Each job run as a build of the step, bound and run by the Jenkins stand-in, against the API stand-in. */
class ScanJobsTest {
    private static final String KEY = "test-key";
    private static HttpServer api;
    private static String base;

    @TempDir
    Path dir;
    private String log;

    @BeforeAll
    static void start() throws IOException {
        api = MobileScanApiServer.start(0, KEY);
        base = "http://localhost:" + api.getAddress().getPort() + "/rest/ai-sast-mobile";
        Sec1MobileScanStep.minPollSeconds = 0;
        Sec1MobileScanStep.submitRetrySeconds = 0;
        Sec1MobileScanStep.reportRetrySeconds = 0;
        credential("SEC1_API_KEY", KEY);
    }

    @AfterAll
    static void stop() {
        api.stop(0);
    }

    private static void credential(String id, String secret) {
        CredentialsProvider.STORE.put(id, (StringCredentials) () -> Secret.fromString(secret));
    }

    /** Builds a job scanning app.apk, whose lines the API stand-in's scanner reads, with the given configuration. */
    private Result build(String binary, String config) throws Exception {
        Files.createDirectories(dir.resolve("ws"));
        Files.writeString(dir.resolve("ws/app.apk"), binary);
        var job = new JSONObject(config).put("$class", Sec1MobileScanStep.class.getName())
                .put("binaryPath", "*.apk").put("pollIntervalSeconds", 1);
        if (!job.has("baseUrl")) {
            job.put("baseUrl", base);
        }
        var out = new ByteArrayOutputStream();
        try (var console = new PrintStream(out, true, StandardCharsets.UTF_8)) {
            Result result = JenkinsRunner.build((SimpleBuildStep) JenkinsRunner.bind(job), dir.resolve("ws").toFile(),
                    dir.resolve("build").toFile(), new EnvVars(Map.of("JOB_NAME", "app", "BUILD_NUMBER", "7")), console);
            log = out.toString(StandardCharsets.UTF_8);
            return result;
        }
    }

    private void assertLog(String expected) {
        assertTrue(log.contains(expected), () -> "expected \"" + expected + "\" in:\n" + log);
    }

    @Test
    void uploadsBinaryAndReportsTheResult() throws Exception {
        assertEquals(Result.SUCCESS, build("HIGH: exported activity\nlow: backup allowed\nplain line\n", "{}"));
        assertLog("App                    app 7");
        assertLog("Findings               2 (Critical: 0, High: 1, Medium: 0, Low: 1)");
        assertLog("Score                  89 (B)");
        assertLog("Threshold              Disabled");
    }

    @Test
    void scansArtifactoryUrlWithItsDigest() throws Exception {
        byte[] artifact = "Medium: weak hash\n".getBytes(StandardCharsets.UTF_8);
        var artifactory = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        artifactory.createContext("/artifactory/apps/app.apk", exchange -> {
            exchange.sendResponseHeaders(200, artifact.length);
            exchange.getResponseBody().write(artifact);
            exchange.close();
        });
        artifactory.start();
        try {
            String url = "http://localhost:" + artifactory.getAddress().getPort() + "/artifactory/apps/app.apk";
            // binaryPath names the same bytes in the workspace, so the digest is computed from them.
            assertEquals(Result.SUCCESS, build("Medium: weak hash\n", "{artifactUrl: '" + url + "'}"));
            assertLog(" (from " + dir.resolve("ws/app.apk") + ")");
            assertLog("Findings               1 (Critical: 0, High: 0, Medium: 1, Low: 0)");
            assertEquals(Result.FAILURE, build("", "{artifactUrl: '" + url + "', artifactSha256: '" + "A".repeat(64) + "'}"));
            assertLog("HTTP 422 artifact_checksum_mismatch");
            assertLog("(artifactSha256 does not match Artifactory's checksum; investigate the publish step)");
        } finally {
            artifactory.stop(0);
        }
    }

    @Test
    void gatesTheBuildOnABreachedThreshold() throws Exception {
        String high = "High: cleartext traffic\n";
        assertEquals(Result.FAILURE, build(high, "{threshold: {highThreshold: '1', statusAction: 'unstable'},"
                + " actionOnThresholdBreached: 'fail'}"));
        assertLog("High Vulnerability Threshold breached. Found: 1, Allowed: 1");
        assertLog("ERROR: Sec1 mobile scan vulnerability threshold breached. Failing the build.");
        assertEquals(Result.UNSTABLE, build(high, "{threshold: {highThreshold: '1', statusAction: 'unstable'}}"));
        assertEquals(Result.SUCCESS, build(high, "{minScore: 95, actionOnThresholdBreached: 'continue'}"));
        assertLog("Score threshold breached. Found: 90, Minimum: 95");
        assertLog("Threshold              BREACHED (action: continue)");
    }

    @Test
    void archivesEveryPageOfFindings() throws Exception {
        var binary = new StringBuilder();
        for (int i = 1; i <= 501; i++) {
            binary.append("Low: finding ").append(i).append('\n');
        }
        assertEquals(Result.SUCCESS, build(binary.toString(), "{}"));
        var archived = new JSONObject(Files.readString(dir.resolve("build/archive/sec1-mobile-findings.json")));
        assertEquals(501, archived.getInt("count"));
        assertEquals("finding 501", archived.getJSONArray("findings").getJSONObject(500).getString("title"));
    }

    @Test
    void archivesTheReportOnceReady() throws Exception {
        assertEquals(Result.SUCCESS, build("Critical: hardcoded key\n", "{archiveFindings: false, archiveReport: true}"));
        assertLog("Report Archived        sec1-mobile-report.pdf");
        byte[] pdf = Files.readAllBytes(dir.resolve("build/archive/sec1-mobile-report.pdf"));
        assertEquals("%PDF", new String(pdf, 0, 4, StandardCharsets.US_ASCII));
        assertTrue(Files.notExists(dir.resolve("build/archive/sec1-mobile-findings.json")));
    }

    @Test
    void resubmitsAPartialScanOnce() throws Exception {
        assertEquals(Result.SUCCESS, build("partial: analyzer crashed\nHigh: one\n", "{}"));
        assertLog("Scan ended 'partial' (analyzer crashed); resubmitting once.");
        assertLog("Status                 completed");
    }

    @Test
    void scansEndingUnfinishedFailTheBuild() throws Exception {
        assertEquals(Result.FAILURE, build("partial: node_timeout\n", "{}"));
        assertLog("the scanner node stopped it at its time limit");
        assertLog("ended 'partial': node_timeout (the scanner node's time limit for one scan was reached;");
        assertEquals(Result.FAILURE, build("failed: unsupported binary\n", "{}"));
        assertLog("ended 'failed': unsupported binary");
    }

    @Test
    void abortingTheBuildCancelsTheScan() throws Exception {
        Files.createDirectories(dir.resolve("ws"));
        Files.writeString(dir.resolve("ws/app.apk"), "High: one\n");
        var step = (SimpleBuildStep) JenkinsRunner.bind(new JSONObject().put("$class", Sec1MobileScanStep.class.getName())
                .put("binaryPath", "app.apk").put("baseUrl", base).put("pollIntervalSeconds", 60));
        var out = new ByteArrayOutputStream();
        var console = new PrintStream(out, true, StandardCharsets.UTF_8);
        var result = new AtomicReference<Result>();
        var build = new Thread(() -> result.set(JenkinsRunner.build(step, dir.resolve("ws").toFile(),
                dir.resolve("build").toFile(), new EnvVars(Map.of()), console)));
        build.start();
        for (int i = 0; i < 100 && !out.toString(StandardCharsets.UTF_8).contains("running"); i++) {
            Thread.sleep(100);
        }
        build.interrupt();
        build.join(30_000);
        log = out.toString(StandardCharsets.UTF_8);
        assertEquals(Result.ABORTED, result.get(), log);
        var id = Pattern.compile("Scan Id +(\\S+)").matcher(log).results().findFirst().orElseThrow().group(1);
        var scan = new MobileApi.Call("GET", base + "/api/v1/scans/" + id, KEY, "test").call();
        assertEquals("cancelled", new JSONObject(scan.body).getString("status"));
    }

    @Test
    void errorPaths() throws Exception {
        credential("wrong", "not-the-key");
        assertEquals(Result.FAILURE, build("", "{apiCredentialsId: 'wrong'}"));
        assertLog("Scan submission failed: HTTP 401 unauthorized - missing or invalid API key (check the API key credential)");

        int closedPort;
        try (var socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(Result.FAILURE, build("", "{baseUrl: 'http://localhost:" + closedPort + "'}"));
        assertLog("ERROR: Could not reach the Sec1 Mobile Security API at http://localhost:" + closedPort);

        var key = CredentialsProvider.STORE.remove("SEC1_API_KEY");
        try {
            assertEquals(Result.FAILURE, build("", "{apiCredentialsId: 'missing'}"));
            assertLog("Sec1 API key credential 'missing' not found (expected a Secret text credential).");
        } finally {
            CredentialsProvider.STORE.put("SEC1_API_KEY", key);
        }
    }
}
