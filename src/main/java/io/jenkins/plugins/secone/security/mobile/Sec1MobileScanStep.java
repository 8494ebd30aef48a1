/*
 * Runs a mobile app security scan as a Jenkins build step, either by uploading a workspace binary
 * or by handing the scan API a repository download URL, then polling the scan record until it
 * reaches a terminal status. perform drives the whole run: it resolves the API key, base URL,
 * input and metadata fields, then submits and polls through the workspace node's channel. It
 * resubmits at most once after a 'partial' result, and on 'completed' it archives findings and the
 * PDF report before checking the threshold. An interrupt while polling cancels the server-side
 * scan on a controller timer thread. The tuning statics are mutable and shared by every instance
 * of the step.
 */
package io.jenkins.plugins.secone.security.mobile;

import static io.jenkins.plugins.secone.security.mobile.MobileScanGate.count;
import static org.apache.commons.lang.StringUtils.defaultIfBlank;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang.StringUtils.isNotEmpty;
import static org.apache.commons.lang.StringUtils.lowerCase;
import static org.apache.commons.lang.StringUtils.trimToNull;

import com.cloudbees.plugins.credentials.CredentialsProvider;

import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.AbortException;
import hudson.EnvVars;
import hudson.Extension;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.AbstractProject;
import hudson.model.Item;
import hudson.model.Result;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.remoting.VirtualChannel;
import hudson.tasks.BuildStepDescriptor;
import hudson.tasks.Builder;
import hudson.util.ListBoxModel;

import io.jenkins.plugins.secone.security.pojo.Threshold;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;
import jenkins.tasks.SimpleBuildStep;
import jenkins.util.BuildListenerAdapter;
import jenkins.util.Timer;

import org.apache.commons.lang.StringUtils;
import org.jenkinsci.Symbol;
import org.jenkinsci.plugins.plaincredentials.StringCredentials;
import org.json.JSONArray;
import org.json.JSONObject;
import org.kohsuke.stapler.AncestorInPath;
import org.kohsuke.stapler.DataBoundConstructor;
import org.kohsuke.stapler.DataBoundSetter;
import org.kohsuke.stapler.verb.POST;

/**
 * Jenkins build step that submits a mobile binary (.apk, .aab, .xapk, .ipa), or its Artifactory download URL,
 * to the Sec1 Mobile Security API, polls until the scan finishes, optionally archives the findings and the
 * PDF report, and applies a threshold.
 *
 * <p>Base URL precedence is job field &gt; agent env {@code SEC1_MOBILE_BASE_URL} &gt; default.
 */
public class Sec1MobileScanStep extends Builder implements SimpleBuildStep {

    /**
     * Used when both the job's baseUrl and the agent's SEC1_MOBILE_BASE_URL are blank; it is also
     * the initial value of reportFallbackBase.
     */
    static final String DEFAULT_BASE_URL = "https://api.mobile-scan.example/rest/ai-sast-mobile";
    /**
     * Console link root, used only when SEC1_DASHBOARD_URL is unset or blank; a trailing slash is
     * stripped before use.
     */
    static final String DEFAULT_CONSOLE_URL = "https://console.mobile-scan.example";
    /**
     * Both file names are written at the workspace root and archived under the same relative name,
     * so a later build overwrites the previous copy.
     */
    static final String FINDINGS_FILE = "sec1-mobile-findings.json";
    static final String REPORT_FILE = "sec1-mobile-report.pdf";
    /**
     * Looked up when apiCredentialsId is blank, and tried again when a custom id finds nothing.
     */
    private static final String DEFAULT_CREDENTIALS_ID = "SEC1_API_KEY";
    /**
     * Page size for the findings download; a page shorter than this ends the paging loop.
     */
    private static final int FINDINGS_PAGE = 500;
    /**
     * Caps both the polling backoff and any retry-after wait taken from a report response, in
     * seconds.
     */
    private static final int MAX_BACKOFF_SECONDS = 60;
    /**
     * Matched with endsWithAny against the lower-cased URL path, so an upper-case extension also
     * passes.
     */
    private static final String[] BINARY_EXTENSIONS = {".apk", ".aab", ".xapk", ".ipa"};

    /**
     * Base delay between URL submission retries, multiplied by the attempt number: 10s after the
     * first failure, 20s after the second.
     */
    static int submitRetrySeconds = 10;
    /**
     * Default wait between report download retries when the response carries no retry-after value.
     */
    static int reportRetrySeconds = 10;
    /**
     * Separate from timeoutMinutes; it bounds only the report download loop, across all bases
     * tried.
     */
    static int reportTimeoutMinutes = 10;
    /**
     * Second base tried for the report download when the first answers 404, 405 or 501; it is
     * skipped when it equals the main base after trailing-slash removal.
     */
    static String reportFallbackBase = DEFAULT_BASE_URL;

    // Lower bound for the polling interval.
    static int minPollSeconds = 10;

    /**
     * May be blank; resolveApiKey then uses DEFAULT_CREDENTIALS_ID.
     */
    private final String apiCredentialsId;
    /**
     * Workspace-relative path or Ant pattern; it is required only when artifactUrl is not set.
     */
    private final String binaryPath;

    /**
     * The optional string fields are stored trimmed, with blank input kept as null, so a null
     * check here means "not configured"; perform still runs env.expand on each one.
     */
    private String artifactUrl;
    private String artifactSha256;
    private String baseUrl;
    private String appName;
    private String appVersion;
    private String environment;
    private String scanType;
    private String source;
    private String engagementId;
    /**
     * Boxed so an unset value stays null; the int getters then supply the defaults, and any
     * non-positive value also falls back to them.
     */
    private Integer pollIntervalSeconds;
    private Integer timeoutMinutes;
    /**
     * Tri-state: only an explicit FALSE switches off the severity threshold, while null behaves
     * like true.
     */
    private Boolean applyThreshold;
    private Threshold threshold;
    private String actionOnThresholdBreached;
    /**
     * A score floor that turns threshold checking on by itself, even when no Threshold object is
     * set.
     */
    private Integer minScore;
    private Boolean archiveFindings;
    private Boolean resubmitPartial;
    private Boolean archiveReport;

    @DataBoundConstructor
    public Sec1MobileScanStep(String apiCredentialsId, String binaryPath) {
        this.apiCredentialsId = apiCredentialsId;
        this.binaryPath = binaryPath;
    }

    public String getApiCredentialsId() {
        return apiCredentialsId;
    }

    public String getBinaryPath() {
        return binaryPath;
    }

    public String getArtifactUrl() {
        return artifactUrl;
    }

    @DataBoundSetter
    public void setArtifactUrl(String artifactUrl) {
        // trimToNull turns "" or whitespace into null, which the later
        // env.expand(defaultString(...)) calls read as empty.
        this.artifactUrl = trimToNull(artifactUrl);
    }

    public String getArtifactSha256() {
        return artifactSha256;
    }

    @DataBoundSetter
    public void setArtifactSha256(String artifactSha256) {
        this.artifactSha256 = trimToNull(artifactSha256);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    @DataBoundSetter
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = trimToNull(baseUrl);
    }

    public String getAppName() {
        return appName;
    }

    @DataBoundSetter
    public void setAppName(String appName) {
        this.appName = trimToNull(appName);
    }

    public String getAppVersion() {
        return appVersion;
    }

    @DataBoundSetter
    public void setAppVersion(String appVersion) {
        this.appVersion = trimToNull(appVersion);
    }

    public String getEnvironment() {
        return environment;
    }

    @DataBoundSetter
    public void setEnvironment(String environment) {
        this.environment = trimToNull(environment);
    }

    public String getScanType() {
        // Falls back to "owasp" when unset, which matches the default entry offered by
        // doFillScanTypeItems.
        return defaultIfBlank(scanType, "owasp");
    }

    @DataBoundSetter
    public void setScanType(String scanType) {
        this.scanType = trimToNull(scanType);
    }

    public String getSource() {
        return source;
    }

    @DataBoundSetter
    public void setSource(String source) {
        this.source = trimToNull(source);
    }

    public String getEngagementId() {
        return engagementId;
    }

    @DataBoundSetter
    public void setEngagementId(String engagementId) {
        this.engagementId = trimToNull(engagementId);
    }

    public int getPollIntervalSeconds() {
        // An unset, zero or negative value gives 20 seconds; poll then raises anything below
        // minPollSeconds, so a configured 5 still polls every 10 seconds.
        return pollIntervalSeconds != null && pollIntervalSeconds > 0 ? pollIntervalSeconds : 20;
    }

    @DataBoundSetter
    public void setPollIntervalSeconds(int pollIntervalSeconds) {
        this.pollIntervalSeconds = pollIntervalSeconds;
    }

    public int getTimeoutMinutes() {
        // Unset or non-positive gives 45 minutes, which perform turns into a 2,700,000 ms
        // deadline.
        return timeoutMinutes != null && timeoutMinutes > 0 ? timeoutMinutes : 45;
    }

    @DataBoundSetter
    public void setTimeoutMinutes(int timeoutMinutes) {
        this.timeoutMinutes = timeoutMinutes;
    }

    public Boolean getApplyThreshold() {
        return applyThreshold;
    }

    @DataBoundSetter
    public void setApplyThreshold(Boolean applyThreshold) {
        this.applyThreshold = applyThreshold;
    }

    public Threshold getThreshold() {
        return threshold;
    }

    @DataBoundSetter
    public void setThreshold(Threshold threshold) {
        this.threshold = threshold;
    }

    public String getActionOnThresholdBreached() {
        return actionOnThresholdBreached;
    }

    @DataBoundSetter
    public void setActionOnThresholdBreached(String actionOnThresholdBreached) {
        this.actionOnThresholdBreached = trimToNull(actionOnThresholdBreached);
    }

    public Integer getMinScore() {
        return minScore;
    }

    @DataBoundSetter
    public void setMinScore(Integer minScore) {
        this.minScore = minScore;
    }

    boolean isThresholdActive() {
        // Active when a Threshold exists and applyThreshold is not explicitly false, or when
        // minScore is set; for example, applyThreshold=false with minScore=70 is still active, but
        // only the score floor is checked.
        return (threshold != null && !Boolean.FALSE.equals(applyThreshold)) || minScore != null;
    }

    /**
     * The job-level action is checked first, then the Threshold's statusAction; each is trimmed
     * and lower-cased, so " Unstable " becomes "unstable". An unrecognised value such as "abort"
     * is skipped, and "fail" is the result when neither matches.
     */
    String resolveBreachAction() {
        for (String candidate : new String[] {
                actionOnThresholdBreached, threshold == null ? null : threshold.getStatusAction()
        }) {
            String action = lowerCase(trimToNull(candidate));
            if ("fail".equals(action) || "unstable".equals(action) || "continue".equals(action)) {
                return action;
            }
        }
        return "fail";
    }

    public boolean isArchiveReport() {
        // Null or false means no report download; unlike findings archiving, it is off by default.
        return archiveReport != null && archiveReport;
    }

    @DataBoundSetter
    public void setArchiveReport(boolean archiveReport) {
        this.archiveReport = archiveReport;
    }

    /** Whether a scan that ends 'partial' is submitted once more. Default true. */
    public boolean isResubmitPartial() {
        // An unset field counts as true.
        return resubmitPartial == null || resubmitPartial;
    }

    @DataBoundSetter
    public void setResubmitPartial(boolean resubmitPartial) {
        this.resubmitPartial = resubmitPartial;
    }

    /** Whether a partial-scan error reason names a scanner-node time limit (case-insensitive substring match). */
    static boolean isTimeoutReason(String error) {
        // containsIgnoreCase returns false for a null reason, so a missing error text never counts
        // as a time limit.
        return StringUtils.containsIgnoreCase(error, "timeout")
                || StringUtils.containsIgnoreCase(error, "timed_out")
                || StringUtils.containsIgnoreCase(error, "over_1h");
    }

    /** Whether to archive the raw findings JSON as a build artifact. Default true. */
    public boolean isArchiveFindings() {
        // An unset field counts as true, so findings are archived unless explicitly disabled.
        return archiveFindings == null || archiveFindings;
    }

    @DataBoundSetter
    public void setArchiveFindings(boolean archiveFindings) {
        this.archiveFindings = archiveFindings;
    }

    /**
     * Every failure reaches Jenkins as an AbortException, an InterruptedException or a propagated
     * IOException; a breach with action "unstable" sets the result and returns normally.
     */
    @Override
    public void perform(
            @NonNull Run<?, ?> run,
            @NonNull FilePath workspace,
            @NonNull EnvVars env,
            @NonNull Launcher launcher,
            @NonNull TaskListener listener)
            throws InterruptedException, IOException {

        var log = listener.getLogger();
        log.println("=============== Sec1 Mobile Security Scan ===============");

        // Resolved first, so a missing credential aborts the build before the workspace is
        // searched or anything is sent.
        String apiKey = resolveApiKey(run, log);
        // Precedence: job field > agent env var > default SaaS.
        String base = trimToNull(env.expand(StringUtils.defaultString(baseUrl)));
        String baseSource = "baseUrl";
        // A field that expands to blank, such as an unset ${VAR}, falls through to the env var and
        // then to the default.
        if (base == null) {
            base = trimToNull(env.get("SEC1_MOBILE_BASE_URL"));
            baseSource = "SEC1_MOBILE_BASE_URL";
        }
        if (base == null) {
            base = DEFAULT_BASE_URL;
            baseSource = "default, Sec1 SaaS";
        }
        base = StringUtils.removeEnd(base, "/");
        // Console link base, overridable through the SEC1_DASHBOARD_URL env var.
        String consoleUrl = StringUtils.removeEnd(defaultIfBlank(env.get("SEC1_DASHBOARD_URL"), DEFAULT_CONSOLE_URL), "/");

        // env.expand lets job fields reference build variables; defaultString guards the null a
        // blank setter leaves behind.
        String artifact = trimToNull(env.expand(StringUtils.defaultString(artifactUrl)));
        String pattern = trimToNull(env.expand(StringUtils.defaultString(binaryPath)));
        FilePath binary = null;
        // Lower-cased before the hex check, so an upper-case checksum is accepted and sent in
        // lower case.
        String sha256 = lowerCase(trimToNull(env.expand(StringUtils.defaultString(artifactSha256))));
        boolean shaFromWorkspace = false;
        // URL mode: the binary is never uploaded, but a matching workspace file can still supply
        // the checksum.
        if (artifact != null) {
            // The scanner node fetches the URL with its own Artifactory credential, so a URL carrying
            // credentials is refused before it is sent anywhere.
            validateArtifactUrl(artifact);
            // The binary is optional here; when given, it supplies the checksum if none was set.
            if (pattern != null) {
                binary = resolveBinary(workspace, pattern);
                if (sha256 == null) {
                    // Hashes the file on the node that holds it, through FilePath.act, and marks
                    // the value so the log can say where it came from.
                    sha256 = binary.act(new MobileApi.Sha256());
                    shaFromWorkspace = true;
                }
            }
            // Applies to both a configured and a computed checksum; a 63-character or non-hex
            // value aborts before anything is submitted.
            if (sha256 != null && !sha256.matches("[0-9a-f]{64}")) {
                throw new AbortException("artifactSha256 must be the 64-character hex SHA-256 of the binary.");
            }
        } else {
            // Upload mode: resolveBinary aborts on a blank pattern, so binary is non-null past
            // this point.
            binary = resolveBinary(workspace, pattern);
        }
        // Used only to derive the default app name; in URL mode it is the last path segment, e.g.
        // "app-release.apk".
        String fileName = artifact != null ? artifactFileName(artifact) : binary.getName();
        String userAgent = "Sec1Jenkins/" + pluginVersion();
        // Every API call goes through this channel, so requests leave from the agent holding the
        // workspace and use its network, proxy and DNS.
        VirtualChannel channel = workspace.getChannel();

        // Insertion-ordered map; the same keys are used for the multipart upload and the JSON body
        // of a URL submission.
        var fields = new LinkedHashMap<String, String>();
        // Defaults to the file name without its last extension: "app-release.apk" gives
        // "app-release".
        fields.put("app_name", defaultIfBlank(env.expand(StringUtils.defaultString(appName)),
                StringUtils.substringBeforeLast(fileName, ".")));
        // Falls back to the build number; if that variable is also absent the value can be null,
        // which submitArtifact skips because isNotEmpty fails.
        fields.put("version", defaultIfBlank(env.expand(StringUtils.defaultString(appVersion)), env.get("BUILD_NUMBER")));
        fields.put("environment", env.expand(StringUtils.defaultString(environment)));
        fields.put("scan_type", getScanType());
        fields.put("engagement_id", env.expand(StringUtils.defaultString(engagementId)));
        // Default looks like "jenkins:my-job#17"; StringUtils.left caps the value at 200
        // characters whether configured or defaulted.
        fields.put("source", StringUtils.left(defaultIfBlank(
                env.expand(StringUtils.defaultString(source)),
                "jenkins:" + env.get("JOB_NAME", "job") + "#" + env.get("BUILD_NUMBER", "0")), 200));

        log.println("Base URL               " + base + " (" + baseSource + ")");
        if (artifact != null) {
            log.println("Artifact URL           " + artifact);
            log.println("Artifact SHA-256       " + (sha256 == null
                    ? "not set (verified against Artifactory's checksum)"
                    : sha256 + (shaFromWorkspace ? " (from " + binary.getRemote() + ")" : "")));
        } else {
            log.println("Binary                 " + binary.getRemote() + " (" + binary.length() + " bytes)");
        }
        log.println("App                    "
                + fields.get("app_name") + " " + fields.get("version")
                + (isNotBlank(fields.get("environment")) ? " [" + fields.get("environment") + "]" : ""));
        log.println("Scan Type              " + getScanType());

        // One deadline covers both submission attempts and all polling, so a resubmit only gets
        // the time the first attempt left over.
        long deadline = System.currentTimeMillis() + getTimeoutMinutes() * 60_000L;
        JSONObject record = null;

        // A scan that ends "partial" is resubmitted once, unless resubmitting is disabled, the reason is a
        // scanner-node time limit, or no time is left before the deadline.
        for (int attempt = 1; attempt <= 2; attempt++) {
            // Each attempt submits from scratch: a full re-upload in upload mode, a new JSON
            // request in URL mode.
            JSONObject created = artifact != null
                    ? submitArtifact(channel, base, apiKey, userAgent, fields, artifact, sha256, log)
                    : submit(binary, base, apiKey, userAgent, fields, log);
            // getString throws if the response has no "id", so a success body without one fails
            // the step.
            String id = created.getString("id");
            log.println("Scan Id                " + id);
            // Prefers scanner_id and falls back to submission.received_by; the line is logged only
            // when one of them is non-blank.
            String node = created.optString("scanner_id", "");
            JSONObject submission = created.optJSONObject("submission");
            if (isBlank(node) && submission != null) {
                node = submission.optString("received_by", "");
            }
            if (isNotBlank(node)) {
                log.println("Received By            " + node);
            }
            if (isNotBlank(created.optString("engine_version", ""))) {
                log.println("Engine Version         " + created.optString("engine_version"));
            }
            log.println("Console                " + consoleLink(created, consoleUrl, id));

            // poll returns only a record whose status isTerminal, or throws on timeout, on
            // 401/403/404, or on interrupt.
            record = poll(channel, base, id, apiKey, userAgent, deadline, log);
            String status = record.optString("status");
            // Leaves the loop on any non-partial status or after the second attempt, so at most
            // two scans are ever created.
            if (!"partial".equals(status) || attempt != 1) {
                break;
            }
            String reason = defaultIfBlank(record.optString("error", ""), "no reason given");
            if (!isResubmitPartial()) {
                log.println("Scan ended 'partial' (" + reason + "); not resubmitting (resubmitPartial is false).");
                break;
            }
            if (isTimeoutReason(reason)) {
                log.println("Scan ended 'partial' (" + reason + "): the scanner node stopped it at its time limit."
                        + " Not resubmitting, since a new scan would hit the same limit.");
                break;
            }
            // Checked here because poll's own deadline test only runs while polling; a partial
            // that arrives right at the deadline is not retried.
            if (System.currentTimeMillis() >= deadline) {
                log.println("Scan ended 'partial' (" + reason + "); no time left within timeoutMinutes to resubmit.");
                break;
            }
            log.println("Scan ended 'partial' (" + reason + "); resubmitting once.");
        }
        // Taken from the last record, which is the second scan's record when a resubmit happened.
        String status = record.optString("status");
        String id = record.getString("id");

        log.println("-------------------- Sec1 Mobile Scan Result --------------------");
        log.println("Status                 " + status);
        log.println("Console                " + consoleLink(record, consoleUrl, id));

        switch (status) {
            case "completed" -> {
                JSONObject summary = record.optJSONObject("summary");
                var bySeverity = new HashMap<String, Integer>();
                Integer score = null;
                if (summary != null) {
                    JSONObject sev = summary.optJSONObject("by_severity");
                    if (sev != null) {
                        for (String tier : sev.keySet()) {
                            bySeverity.put(tier, sev.optInt(tier, 0));
                        }
                    }
                    // The isNull check keeps a JSON null score as Java null; optInt would
                    // otherwise turn it into 0 and could trip a minScore check.
                    if (summary.has("aggregate_score") && !summary.isNull("aggregate_score")) {
                        score = summary.optInt("aggregate_score");
                    }
                    // Tier names are case-sensitive map keys; count is given exactly "Critical",
                    // "High", "Medium" and "Low", whatever other keys the summary carries.
                    log.println("Findings               " + summary.optInt("total_findings", 0)
                            + " (Critical: " + count(bySeverity, "Critical")
                            + ", High: " + count(bySeverity, "High")
                            + ", Medium: " + count(bySeverity, "Medium")
                            + ", Low: " + count(bySeverity, "Low") + ")");
                    if (score != null) {
                        log.println("Score                  " + score
                                + (isNotBlank(summary.optString("score_band", ""))
                                        ? " (" + summary.optString("score_band") + ")"
                                        : ""));
                    }
                }

                // Archiving runs before the threshold check, so findings and report are kept even
                // when the breach fails the build.
                if (isArchiveFindings()) {
                    archiveFindings(run, workspace, launcher, listener, channel, base, id, apiKey, userAgent, log);
                }
                if (isArchiveReport()) {
                    archiveReport(run, workspace, launcher, listener, base, id, apiKey, userAgent, log);
                }

                // The returns inside this branch end perform; the switch has no code after it.
                if (!isThresholdActive()) {
                    // Findings are reported, not failed on, unless a threshold is configured.
                    log.println("Threshold              Disabled (findings do not affect the build result)");
                    return;
                }
                // With applyThreshold explicitly false the severity rules are dropped, but
                // MobileScanGate still receives minScore.
                Threshold effective = Boolean.FALSE.equals(applyThreshold) ? null : threshold;
                // An empty list means no breach; otherwise each entry is a ready-made log line
                // printed before the action is applied.
                List<String> breaches = MobileScanGate.evaluate(bySeverity, score, effective, minScore);
                if (breaches.isEmpty()) {
                    log.println("Threshold              PASSED");
                    return;
                }
                // An unknown configured action never reaches this switch, because
                // resolveBreachAction already mapped it to "fail".
                String action = resolveBreachAction();
                for (String breach : breaches) {
                    log.println(breach);
                }
                switch (action) {
                    case "continue" -> log.println("Threshold              BREACHED (action: continue)");
                    case "unstable" -> {
                        log.println("Threshold              BREACHED (action: unstable)");
                        run.setResult(Result.UNSTABLE);
                    }
                    default -> {
                        log.println("Threshold              BREACHED (action: fail)");
                        // AbortException fails the build without a stack trace.
                        throw new AbortException("Sec1 mobile scan vulnerability threshold breached. Failing the build.");
                    }
                }
            }
            // Raised as an InterruptedException instead of an AbortException, so Jenkins handles a
            // scan cancelled on the server like an interrupted build.
            case "cancelled" -> throw new InterruptedException("Sec1 mobile scan " + id + " was cancelled.");
            // Covers "failed", a "partial" that was not resubmitted or failed again, and any
            // status isTerminal accepts that is not named above.
            default -> {
                String reason = defaultIfBlank(record.optString("error", ""), "no reason given");
                // A partial scan stopped at the node's time limit gets a hint on where to raise it.
                throw new AbortException("Sec1 mobile scan " + id + " ended '" + status + "': " + reason
                        + ("partial".equals(status) && isTimeoutReason(reason)
                                ? " (the scanner node's time limit for one scan was reached;"
                                        + " raise it with the node operator)"
                                : ""));
            }
        }
    }

    /** Uploads the binary with the metadata fields. Never retried: a re-send would be a second upload. */
    private JSONObject submit(FilePath binary, String base, String apiKey, String userAgent,
                              Map<String, String> fields, PrintStream log) throws IOException, InterruptedException {
        // Upload mode has no retry loop; one failed request ends the step.
        log.println("Uploading binary...");
        MobileApi.Response r;
        try {
            // FilePath.act runs the request on the node that holds the binary, so the file is read
            // there.
            r = binary.act(new MobileApi.Submit(base + "/api/v1/scans", apiKey, userAgent, fields));
        } catch (IOException e) {
            // An IOException becomes the "could not reach" abort; a non-success HTTP status is
            // turned into a message by describeError instead.
            throw unreachable(base, e);
        }
        if (!r.isSuccess()) {
            throw new AbortException(describeError("Scan submission", r));
        }
        // Parsed without checks; perform then needs an "id" key in it.
        return new JSONObject(r.body);
    }

    /**
     * Submits an Artifactory download URL as JSON instead of uploading the binary; the scanner node fetches
     * the binary itself. Transport errors and HTTP 429/502/503/504 are retried, up to three attempts.
     */
    private JSONObject submitArtifact(VirtualChannel channel, String base, String apiKey, String userAgent,
                                      Map<String, String> fields, String artifact, String sha256, PrintStream log)
            throws IOException, InterruptedException {
        var body = new JSONObject();
        body.put("artifact_url", artifact);
        // Leaving the checksum out when it is null is what the log in perform describes as
        // verification against the repository's checksum.
        if (sha256 != null) {
            body.put("artifact_sha256", sha256);
        }
        // Metadata rides in the body, same field names the upload uses. Empty values are left out.
        for (var field : fields.entrySet()) {
            if (isNotEmpty(field.getValue())) {
                body.put(field.getKey(), field.getValue());
            }
        }
        log.println("Submitting Artifactory URL...");
        // At most three requests: a transport error or a 429/502/503/504 after attempt 1 waits
        // 10s, after attempt 2 waits 20s, and after attempt 3 aborts.
        for (int attempt = 1; ; attempt++) {
            MobileApi.Response r;
            try {
                r = channel.call(new MobileApi.PostJson(base + "/api/v1/scans", apiKey,
                        userAgent, body.toString()));
            } catch (IOException e) {
                if (attempt >= 3) {
                    throw unreachable(base, e);
                }
                log.println("Scan submission failed (" + describeException(e) + "); retrying.");
                // Thread.sleep can throw InterruptedException here; nothing has been created yet,
                // so there is no scan to cancel.
                Thread.sleep(submitRetrySeconds * attempt * 1000L);
                continue;
            }
            if (r.isSuccess()) {
                return new JSONObject(r.body);
            }
            // Only rate limiting and gateway errors are retried; anything else is reported through
            // describeError straight away.
            boolean transientError = r.status == 429 || r.status == 502 || r.status == 503 || r.status == 504;
            // Any other status aborts at once, so a 400 or 401 is never sent a second time.
            if (!transientError || attempt >= 3) {
                throw new AbortException(describeError("Scan submission", r));
            }
            log.println(describeError("Scan submission", r) + "; retrying.");
            Thread.sleep(submitRetrySeconds * attempt * 1000L);
        }
    }

    /**
     * Only perform calls this, with the deadline it computed, so time spent on submission counts
     * against the same timeout.
     */
    private JSONObject poll(VirtualChannel channel, String base, String id, String apiKey, String userAgent,
                            long deadline, PrintStream log) throws IOException, InterruptedException {
        // The configured interval cannot go below minPollSeconds.
        int interval = Math.max(minPollSeconds, getPollIntervalSeconds());
        // Timestamps use the controller JVM's default zone, since the formatter runs in the build
        // step rather than on the agent.
        var clock = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());
        String lastLine = "";
        // Starts at the interval and only grows through the backoff branches below.
        int wait = interval;
        try {
            while (true) {
                // Transport errors are logged and retried instead of failing the build.
                MobileApi.Response r;
                try {
                    // GET on the scan resource; the request runs on the agent through the channel.
                    r = channel.call(new MobileApi.Call("GET", base + "/api/v1/scans/" + id, apiKey, userAgent));
                } catch (IOException e) {
                    r = null;
                    log.println("Status check failed (" + describeException(e) + "); retrying.");
                }
                // 401/403/404 will not change on retry: fail fast instead of polling out the whole
                // timeout window.
                if (r != null && (r.status == 401 || r.status == 403 || r.status == 404)) {
                    // describeError adds the status hint, for example "check the API key
                    // credential" on 401.
                    throw new AbortException(describeError("Status check", r));
                }
                if (r != null && r.isSuccess()) {
                    // A success resets the backoff, so one failure followed by a recovery does not
                    // keep the longer wait.
                    wait = interval;
                    JSONObject rec = new JSONObject(r.body);
                    String status = rec.optString("status");
                    // Padded fixed-width text such as "running     42%  scanning"; comparing it to
                    // lastLine prints a progress line only when status, progress or phase changes.
                    String line = String.format("%-10s %3d%%  %s",
                            status, rec.optInt("progress", 0), rec.optString("phase", ""));
                    if (!line.equals(lastLine)) {
                        log.println(clock.format(Instant.now()) + "  " + line.trim());
                        lastLine = line;
                    }
                    // Success with a non-terminal status falls through to the deadline check and
                    // the sleep.
                    if (isTerminal(status)) {
                        return rec;
                    }
                } else if (r != null) {
                    // Doubles and then caps: with a 20s interval the waits go 40, 60, 60; the
                    // Math.max keeps a wait never shorter than the interval.
                    wait = Math.min(Math.max(wait * 2, interval), MAX_BACKOFF_SECONDS);
                    log.println("Status check returned HTTP " + r.status + "; retrying in " + wait + "s.");
                } else {
                    // Transport-level failure: back off like any other transient error instead of
                    // hammering a node that just became unreachable.
                    wait = Math.min(Math.max(wait * 2, interval), MAX_BACKOFF_SECONDS);
                }
                // Tested after every request, so at least one status check happens, and the
                // overrun is at most one wait plus one request.
                if (System.currentTimeMillis() > deadline) {
                    throw new AbortException("Sec1 mobile scan " + id + " did not finish within "
                            + getTimeoutMinutes() + " minutes. It keeps running and stays visible in the console.");
                }
                // An interrupt during this sleep, or during the channel call, lands in the outer
                // catch.
                Thread.sleep(wait * 1000L);
            }
        } catch (InterruptedException e) {
            // Build aborted mid-scan: cancel the server-side scan too.
            cancelScan(channel, base, id, apiKey, userAgent, log);
            // Re-thrown after the cancel attempt so Jenkins still sees the build as aborted.
            throw e;
        }
    }

    /**
     * Cancels the scan of an aborted build on a controller timer thread. After a successful cancel the status
     * is checked twice, and the cancel is sent again while the scan is still running. The caller waits at
     * most 15 seconds for this.
     */
    private static void cancelScan(VirtualChannel channel, String base, String id, String apiKey,
                                   String userAgent, PrintStream log) {
        // Static and self-contained so it can run from the interrupt handler without touching step
        // state.
        log.println("Build aborted; cancelling Sec1 mobile scan " + id + ".");
        // Runs on Jenkins' shared timer pool instead of the interrupted build thread, so the
        // DELETE and its follow-up checks are not cut short by the same interrupt.
        Future<?> request = Timer.get().submit(() -> {
            if (!sendCancel(channel, base, id, apiKey, userAgent)) {
                // Written to the Jenkins system log, not the build log, because this can run after
                // the build thread has stopped waiting.
                LOGGER.warning("Could not cancel Sec1 mobile scan " + id + " after the build was aborted.");
                return;
            }
            // The channel can drop between the cancel and the check, so every probe gets its own try.
            for (long delay : new long[] {5_000L, 10_000L}) {
                try {
                    Thread.sleep(delay);
                    var r = channel.call(new MobileApi.Call("GET", base + "/api/v1/scans/" + id, apiKey, userAgent));
                    String status = r.isSuccess() ? new JSONObject(r.body).optString("status") : "";
                    // Stops re-checking once the scan is terminal or gone; a failed GET leaves
                    // status empty and leads to another cancel.
                    if (isTerminal(status) || r.status == 404) {
                        return;
                    }
                    // Its result is ignored; the next loop pass re-checks, and after the 10s probe
                    // the task simply ends.
                    sendCancel(channel, base, id, apiKey, userAgent);
                } catch (IOException | InterruptedException | RuntimeException ex) {
                    LOGGER.log(Level.FINE, "Cancel re-check failed for scan " + id, ex);
                    return;
                }
            }
        });
        // Wait up to 15 seconds for the cancel to finish.
        long deadline = System.currentTimeMillis() + 15_000L;
        // Bounded by wall time rather than one get call, so an interrupt only restarts the wait
        // with the remaining time.
        while (System.currentTimeMillis() < deadline) {
            try {
                // Math.max keeps the timeout at least 1 ms even when the remaining time has
                // reached zero.
                request.get(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                return;
            } catch (InterruptedException e) {
                // Interrupted while waiting: keep waiting until the deadline.
            } catch (ExecutionException | TimeoutException ex) {
                // A task exception or running past 15 seconds ends the wait; the timer task itself
                // is not cancelled and may keep running.
                return;
            }
        }
    }

    /** Try to stop the scan, up to three DELETEs. False when none could land. */
    private static boolean sendCancel(VirtualChannel channel, String base, String id, String apiKey, String userAgent) {
        // Three attempts with no delay between them; a non-success status other than 404 and any
        // exception both move on to the next attempt.
        for (int attempt = 1; attempt <= 3; attempt++) {
            try {
                var r = channel.call(new MobileApi.Call("DELETE", base + "/api/v1/scans/" + id, apiKey, userAgent));
                // 404 means it is already gone, which is just as good.
                if (r.isSuccess() || r.status == 404) {
                    return true;
                }
            } catch (IOException | InterruptedException | RuntimeException ex) {
                LOGGER.log(Level.FINE, "Cancel attempt " + attempt + " failed for scan " + id, ex);
            }
        }
        return false;
    }

    /**
     * Shared by the static cancel helpers, whose output can outlive the build console.
     */
    private static final Logger LOGGER = Logger.getLogger(Sec1MobileScanStep.class.getName());

    /**
     * Pages through findings with limit/offset: 1,234 findings take requests at offsets 0, 500 and
     * 1000 with page sizes 500, 500 and 234, and exactly 1,000 findings need a fourth, empty page
     * to stop.
     */
    private void archiveFindings(Run<?, ?> run, FilePath workspace, Launcher launcher, TaskListener listener,
                                 VirtualChannel channel, String base, String id, String apiKey, String userAgent,
                                 PrintStream log) throws IOException, InterruptedException {
        var all = new JSONArray();
        for (int offset = 0; ; offset += FINDINGS_PAGE) {
            var r = channel.call(new MobileApi.Call("GET",
                    base + "/api/v1/scans/" + id + "/findings?limit=" + FINDINGS_PAGE + "&offset=" + offset,
                    apiKey, userAgent));
            // A non-success status skips archiving with a log line, but an IOException from
            // channel.call is not caught here and propagates out of perform.
            if (!r.isSuccess()) {
                log.println("Could not fetch findings: " + describeError("Findings", r));
                return; // A missing findings artifact does not fail the build.
            }
            JSONObject page = new JSONObject(r.body);
            JSONArray findings = page.optJSONArray("findings");
            // A page without a "findings" array counts as empty and ends paging.
            int n = findings == null ? 0 : findings.length();
            for (int i = 0; i < n; i++) {
                all.put(findings.get(i));
            }
            if (n < FINDINGS_PAGE) {
                break;
            }
        }
        // Wraps the combined list with the scan id and count; the count is taken from the merged
        // array, not from any server total.
        var doc = new JSONObject();
        doc.put("scan_id", id);
        doc.put("count", all.length());
        doc.put("findings", all);
        // Written on the workspace node with two-space indentation, then archived from there by
        // the run's artifact manager.
        workspace.child(FINDINGS_FILE).write(doc.toString(2), StandardCharsets.UTF_8.name());
        run.pickArtifactManager().archive(workspace, launcher, BuildListenerAdapter.wrap(listener),
                Collections.singletonMap(FINDINGS_FILE, FINDINGS_FILE));
        log.println("Findings Archived      " + FINDINGS_FILE + " (" + all.length() + " findings)");
    }

    /**
     * Downloads the executive PDF report and archives it, waiting while it is not ready yet and trying the
     * fallback base when the first one does not serve reports. Failures only log a warning.
     */
    private void archiveReport(Run<?, ?> run, FilePath workspace, Launcher launcher, TaskListener listener,
                               String base, String id, String apiKey, String userAgent, PrintStream log)
            throws InterruptedException {
        // The main base is always tried first; the fallback is only added when it names a
        // different base.
        List<String> bases = new ArrayList<>();
        bases.add(base);
        if (reportFallbackBase != null && !StringUtils.removeEnd(reportFallbackBase, "/").equals(base)) {
            bases.add(StringUtils.removeEnd(reportFallbackBase, "/"));
        }
        FilePath target = workspace.child(REPORT_FILE);
        // One deadline for all bases: time spent waiting on the first base shortens the wait on
        // the second.
        long deadline = System.currentTimeMillis() + reportTimeoutMinutes * 60_000L;
        log.println("Downloading PDF report...");
        try {
            for (int i = 0; i < bases.size(); i++) {
                String url = bases.get(i) + "/api/v1/scans/" + id + "/reports/executive";
                MobileApi.Response r;
                while (true) {
                    // Runs on the node holding the report file; the returned status and body drive
                    // the retry logic below.
                    r = target.act(new MobileApi.Download(url, apiKey, userAgent));
                    if (r.status == 200) {
                        run.pickArtifactManager().archive(workspace, launcher, BuildListenerAdapter.wrap(listener),
                                Collections.singletonMap(REPORT_FILE, REPORT_FILE));
                        log.println("Report Archived        " + REPORT_FILE + " (" + target.length() / 1024 + " KB)");
                        return;
                    }
                    // 202/409/425/429/503 are treated as "not ready yet".
                    boolean notReady = r.status == 202 || r.status == 409 || r.status == 425
                            || r.status == 429 || r.status == 503;
                    // A non-retryable status, or a not-ready status once the deadline has passed,
                    // leaves the wait loop with r still holding the last response.
                    if (!notReady || System.currentTimeMillis() >= deadline) {
                        break;
                    }
                    int wait = reportRetrySeconds;
                    // Only a body of exactly "retry-after:" plus digits counts; substring(12)
                    // skips that 12-character prefix, so "retry-after:30" waits 30s,
                    // "retry-after:600" is capped at 60s, and "retry-after:0" is raised to 1s.
                    if (r.body != null && r.body.matches("retry-after:\\d+")) {
                        wait = Math.max(1, Math.min(MAX_BACKOFF_SECONDS, Integer.parseInt(r.body.substring(12))));
                    }
                    Thread.sleep(wait * 1000L);
                }
                // Only these statuses move on to the next base; any other final status, or running
                // out of bases, logs the warning and stops.
                boolean notServedHere = r.status == 404 || r.status == 405 || r.status == 501;
                if (!notServedHere || i + 1 >= bases.size()) {
                    log.println("WARNING: PDF report not archived: "
                            + (r.status == 0 ? r.body : describeError("Report download", r))
                            + ". The build result is not affected.");
                    return;
                }
                // Not served at this base: try the next one.
            }
        } catch (IOException e) {
            log.println("WARNING: PDF report not archived (" + describeException(e)
                    + "). The build result is not affected.");
        }
    }

    static boolean isTerminal(String status) {
        // "partial" counts as terminal so poll returns it, and perform then decides whether to
        // resubmit.
        return "completed".equals(status) || "failed".equals(status) || "cancelled".equals(status)
                || "partial".equals(status);
    }

    /** report_url when set, else derived from the binary's sha256 (12-char prefix + ?scan=id). */
    static String consoleLink(JSONObject record, String consoleUrl, String id) {
        // A server-provided report_url always wins over the built link.
        String reportUrl = record.optString("report_url", "");
        if (isNotBlank(reportUrl)) {
            return reportUrl;
        }
        JSONObject input = record.optJSONObject("input");
        String sha = input == null ? "" : input.optString("sha256", "");
        // Keeps only the first 12 characters of input.sha256; when input or sha256 is absent, the
        // link still ends in "/applications/?scan=" plus the id.
        return consoleUrl + "/mobile-security/applications/" + StringUtils.left(sha, 12) + "?scan=" + id;
    }

    static String describeException(Throwable e) {
        // Names the exception and each of its causes, so different network failures read differently.
        var sb = new StringBuilder();
        var seen = new HashSet<Throwable>();
        // The seen set stops a cause chain that loops back on itself, and each distinct Throwable
        // is visited once.
        for (var t = e; t != null && seen.add(t); t = t.getCause()) {
            var part = t.getClass().getSimpleName()
                    + (isNotBlank(t.getMessage()) ? ": " + t.getMessage() : "");
            // Skips a part whose exact text already appears, e.g. an IOException and its cause
            // with the same class and message; distinct causes read like "IOException: x <-
            // ConnectException: Connection refused".
            if (sb.indexOf(part) < 0) {
                sb.append(sb.isEmpty() ? "" : " <- ").append(part);
            }
        }
        return sb.toString();
    }

    /** Used when a scan submission cannot reach the API at all. */
    static AbortException unreachable(String base, IOException e) {
        // Built, not thrown, so callers write "throw unreachable(...)" and the compiler sees the
        // branch end.
        return new AbortException("Could not reach the Sec1 Mobile Security API at " + base
                + " (" + describeException(e) + "). Check baseUrl or SEC1_MOBILE_BASE_URL, and that this"
                + " agent can reach that address (firewall, proxy, DNS).");
    }

    /**
     * Turn a non-success response into one actionable line. Reads the error body as
     * {@code {"code"|"error", "message"|"detail"}} and adds a hint for known codes and statuses.
     */
    static String describeError(String what, MobileApi.Response r) {
        String code = "";
        String message = "";
        try {
            JSONObject err = new JSONObject(r.body);
            // "code" wins over "error" and "message" wins over "detail"; for example
            // {"error":"artifact_not_found","detail":"no file"} gives code artifact_not_found and
            // message "no file".
            code = defaultIfBlank(err.optString("code", ""), err.optString("error", ""));
            message = defaultIfBlank(err.optString("message", ""), err.optString("detail", ""));
        } catch (RuntimeException ignored) {
            // Not JSON (an HTML page from a proxy, say): keep a snippet of it.
            message = StringUtils.left(StringUtils.defaultString(r.body).trim(), 200);
        }
        // Known error codes take precedence, and any other code, or none, falls back to a hint
        // chosen from the HTTP status.
        String hint = switch (code) {
            case "artifactory_not_configured", "artifact_url_not_allowed", "artifactory_auth_failed" ->
                "Artifactory configuration on the scanner node; raise with the node operator";
            case "artifact_not_found" ->
                "Artifactory has no file at this URL; check the URL the publish step produced";
            case "artifact_checksum_mismatch" ->
                "artifactSha256 does not match Artifactory's checksum; investigate the publish step";
            case "artifact_too_large" ->
                "artifact exceeds the scanner node's size limit";
            case "artifactory_unreachable" ->
                "the scanner node could not reach Artifactory";
            default -> statusHint(r.status);
        };
        // Result shape: "Scan submission failed: HTTP 404 artifact_not_found - no file (hint)",
        // with each optional part left out when blank.
        var sb = new StringBuilder(what).append(" failed: HTTP ").append(r.status);
        if (isNotBlank(code)) {
            sb.append(" ").append(code);
        }
        if (isNotBlank(message)) {
            sb.append(" - ").append(message);
        }
        if (isNotBlank(hint)) {
            sb.append(" (").append(hint).append(")");
        }
        return sb.toString();
    }

    private static String statusHint(int status) {
        return switch (status) {
            case 401 -> "check the API key credential";
            case 403 -> "the API key belongs to a different tenant than this scanner node";
            case 404 -> "scan not found for this API key";
            case 413 -> "binary exceeds the server's upload limit";
            // An empty hint makes describeError add no parenthesised part.
            default -> "";
        };
    }

    /** Checked before submission: an http(s) URL without credentials, pointing at a mobile binary. */
    static void validateArtifactUrl(String url) throws AbortException {
        // Checks run in order: parse, scheme and host, credentials, extension; the first failing
        // check aborts.
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new AbortException("artifactUrl is not a valid URL: " + e.getMessage());
        }
        String scheme = lowerCase(uri.getScheme());
        // && binds tighter than ||, so this reads as (neither http nor https) or no host; a
        // relative URL has a null scheme and fails here.
        if (!"http".equals(scheme) && !"https".equals(scheme) || StringUtils.isBlank(uri.getHost())) {
            throw new AbortException("artifactUrl must be an http(s) Artifactory download URL.");
        }
        if (uri.getRawUserInfo() != null) {
            throw new AbortException("artifactUrl must not contain credentials; the scanner node uses"
                    + " its own Artifactory credential.");
        }
        // Only the path is checked, so a query string after the file name does not affect the
        // extension test; a null path counts as empty and fails.
        String path = lowerCase(StringUtils.defaultString(uri.getPath()));
        if (!StringUtils.endsWithAny(path, BINARY_EXTENSIONS)) {
            throw new AbortException("artifactUrl must point to a .apk, .aab, .xapk or .ipa file.");
        }
    }

    static String artifactFileName(String url) {
        // Takes the text after the last slash of the path, e.g. "/libs/app/1.0/app.ipa" gives
        // "app.ipa"; perform calls it only after validateArtifactUrl parsed the same string.
        return StringUtils.substringAfterLast(URI.create(url).getPath(), "/");
    }

    /**
     * Credentials are looked up in the context of the run, so folder-scoped credentials visible to
     * the job are found.
     */
    private String resolveApiKey(Run<?, ?> run, PrintStream log) throws AbortException {
        // Look up by configured id (default SEC1_API_KEY); fall back to SEC1_API_KEY when a custom
        // id was given but not found.
        String id = defaultIfBlank(apiCredentialsId, DEFAULT_CREDENTIALS_ID);
        var creds = CredentialsProvider.findCredentialById(id, StringCredentials.class, run, Collections.emptyList());
        // The fallback runs only when a custom id was given; the abort message still names the
        // configured id, not the fallback.
        if (creds == null && !DEFAULT_CREDENTIALS_ID.equals(id)) {
            creds = CredentialsProvider.findCredentialById(DEFAULT_CREDENTIALS_ID,
                    StringCredentials.class, run, Collections.emptyList());
        }
        if (creds == null) {
            throw new AbortException("Sec1 API key credential '" + id
                    + "' not found (expected a Secret text credential).");
        }
        // Returns the plain secret; the caller only passes it on to the MobileApi request objects.
        return creds.getSecret().getPlainText();
    }

    /** Resolve binaryPath relative to the workspace: exact path first, then Ant include pattern. */
    static FilePath resolveBinary(FilePath workspace, String pattern) throws IOException, InterruptedException {
        // Only upload mode reaches this with a blank pattern; URL mode calls it only when a
        // pattern is set.
        if (StringUtils.isBlank(pattern)) {
            throw new AbortException("Set binaryPath (the .apk/.aab/.ipa to scan, relative to the workspace)"
                    + " or artifactUrl (its Artifactory download URL).");
        }
        FilePath direct = workspace.child(pattern);
        // The exact path wins only for a pattern without wildcards that names an existing file; a
        // directory or a missing file falls through to the Ant search.
        if (!pattern.contains("*") && !pattern.contains("?") && direct.exists() && !direct.isDirectory()) {
            return direct;
        }
        FilePath[] matches = workspace.list(pattern);
        if (matches.length == 1) {
            return matches[0];
        }
        if (matches.length == 0) {
            throw new AbortException("No file matches binaryPath '" + pattern + "' in the workspace.");
        }
        // Two or more matches abort with each remote path listed, so the user can narrow the
        // pattern.
        var sb = new StringBuilder("binaryPath '" + pattern + "' matches " + matches.length + " files; it must match exactly one:");
        for (FilePath m : matches) {
            sb.append("\n  ").append(m.getRemote());
        }
        throw new AbortException(sb.toString());
    }

    private static String pluginVersion() {
        // Returns "dev" when there is no Jenkins instance or the plugin id is not installed.
        Jenkins j = Jenkins.getInstanceOrNull();
        var p = j == null ? null : j.getPluginManager().getPlugin("secone-sca-sast-security-scanner");
        return p == null ? "dev" : p.getVersion();
    }

    /**
     * The symbol is the pipeline step name, and the display name is what the freestyle build step
     * picker shows.
     */
    @Symbol("sec1MobileScan")
    @Extension
    public static final class DescriptorImpl extends BuildStepDescriptor<Builder> {

        @NonNull
        @Override
        public String getDisplayName() {
            return "Execute Sec1 Mobile Security Scan";
        }

        @Override
        public boolean isApplicable(Class<? extends AbstractProject> jobType) {
            // Offered for every project type.
            return true;
        }

        /** Scan types offered in the job configuration; "owasp" is the default. */
        @POST
        public ListBoxModel doFillScanTypeItems(@AncestorInPath Item item) {
            // Returns an empty list without CONFIGURE on the item, or ADMINISTER when there is no
            // item, so the options are not shown to users without that permission.
            var items = new ListBoxModel();
            if (!canConfigure(item)) {
                return items;
            }
            items.add("OWASP (CI default)", "owasp");
            items.add("Quick", "quick");
            items.add("Compliance", "compliance");
            items.add("Deep", "deep");
            return items;
        }

        private static boolean canConfigure(Item item) {
            // With no item in context, such as a global page, only administrators pass.
            return item == null ? Jenkins.get().hasPermission(Jenkins.ADMINISTER)
                    : item.hasPermission(Item.CONFIGURE);
        }
    }
}
