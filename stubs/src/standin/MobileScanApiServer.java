/*
 * Answers scan API calls on loopback. Every request is checked for its X-API-Key and its path
 * before it is dispatched on scan id, method and subpath. Creating a scan reads the file from a
 * multipart upload or fetches it from artifact_url, and checks it against an optional
 * artifact_sha256. It then stores the scan's JSON and its bytes in maps keyed by a counter id.
 * Later GETs move that JSON forward through its states, and the last step parses the stored bytes
 * into findings and a score. The findings endpoint and the PDF report both read those results
 * back.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the mobile security scanning API, which is not available here: a small server on loopback that
 * serves what the build step calls, under any base path. Its "scanner" reports one finding for each line of the
 * scanned file that starts with a severity name and a colon ("High: title"); a line "partial: REASON" ends the
 * first scan of those bytes 'partial', and "failed: REASON" ends it 'failed'.
 * Start: {@code java -cp ... standin.MobileScanApiServer PORT API_KEY}.
 */
public final class MobileScanApiServer {
    private static final Pattern ROUTE = Pattern.compile(".*/api/v1/scans(?:/([^/]+)(/findings|/reports/executive)?)?/?");
    private static final Pattern FINDING = Pattern.compile("(?im)^(critical|high|medium|low)\\s*:\\s*(.*?)\\s*$");
    private static final Pattern OUTCOME = Pattern.compile("(?im)^(partial|failed)\\s*:\\s*(.*?)\\s*$");
    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");
    private static final String[] SEVERITIES = {"Critical", "High", "Medium", "Low"};
    private static final String[] FIELDS = {"app_name", "version", "environment", "scan_type", "source", "engagement_id"};

    private final String apiKey;
    private final Map<String, JSONObject> scans = new ConcurrentHashMap<>();
    private final Map<String, byte[]> scanned = new ConcurrentHashMap<>();
    private final Map<String, JSONArray> findings = new ConcurrentHashMap<>();
    private final Set<String> endedPartial = new HashSet<>();
    private final Set<String> reportRequested = new HashSet<>();
    private final AtomicInteger ids = new AtomicInteger();
    private final HttpClient http = HttpClient.newHttpClient();

    private MobileScanApiServer(String apiKey) {
        this.apiKey = apiKey;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Mobile scan API stand-in listening on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the server on loopback; port 0 picks a free port. */
    public static HttpServer start(int port, String apiKey) throws IOException {
        var api = new MobileScanApiServer(apiKey);
        var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            try {
                api.handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, error("internal_error", String.valueOf(e)));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException, InterruptedException {
        Matcher route = ROUTE.matcher(exchange.getRequestURI().getPath());
        String method = exchange.getRequestMethod();
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X-API-Key"))) {
            reply(exchange, 401, error("unauthorized", "missing or invalid API key"));
        } else if (!route.matches()) {
            reply(exchange, 404, error("not_found", "no such endpoint"));
        } else if (route.group(1) == null && method.equals("POST")) {
            create(exchange);
        } else if (route.group(1) == null || !scans.containsKey(route.group(1))) {
            reply(exchange, 404, error("scan_not_found", "no scan " + route.group(1)));
        } else {
            JSONObject scan = scans.get(route.group(1));
            String sub = route.group(2);
            if (sub == null && method.equals("DELETE")) {
                cancel(exchange, scan);
            } else if (sub == null) {
                reply(exchange, 200, advance(scan));
            } else if (sub.equals("/findings")) {
                findingsPage(exchange, scan);
            } else {
                report(exchange, scan);
            }
        }
    }

    /** Records a scan of an uploaded file (multipart) or of the artifact at artifact_url (JSON). */
    private void create(HttpExchange exchange) throws IOException, InterruptedException {
        byte[] request = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        var fields = new HashMap<String, String>();
        byte[] bytes;
        String fileName;
        String expected = "";
        if (type.startsWith("multipart/form-data")) {
            // ISO-8859-1 maps each byte to one char, so the parts' bytes come back unchanged.
            String body = new String(request, StandardCharsets.ISO_8859_1);
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            bytes = null;
            fileName = null;
            for (String part : body.split(Pattern.quote(boundary))) {
                int headEnd = part.indexOf("\r\n\r\n");
                Matcher name = PART_NAME.matcher(part);
                if (headEnd < 0 || !name.find() || name.start() > headEnd) {
                    continue;
                }
                byte[] value = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                if (name.group(2) != null) {
                    bytes = value;
                    fileName = name.group(2);
                } else {
                    fields.put(name.group(1), new String(value, StandardCharsets.UTF_8));
                }
            }
            if (bytes == null) {
                reply(exchange, 400, error("file_missing", "no file part in the upload"));
                return;
            }
        } else {
            var json = new JSONObject(new String(request, StandardCharsets.UTF_8));
            for (String field : FIELDS) {
                fields.put(field, json.optString(field, ""));
            }
            String url = json.optString("artifact_url", "");
            fileName = url.substring(url.lastIndexOf('/') + 1);
            try {
                var fetched = http.send(HttpRequest.newBuilder(URI.create(url)).build(), BodyHandlers.ofByteArray());
                if (fetched.statusCode() == 404) {
                    reply(exchange, 422, error("artifact_not_found", "Artifactory answered 404 for " + url));
                    return;
                }
                if (fetched.statusCode() != 200) {
                    reply(exchange, 422, error("artifactory_unreachable",
                            "Artifactory answered HTTP " + fetched.statusCode() + " for " + url));
                    return;
                }
                bytes = fetched.body();
            } catch (IOException | IllegalArgumentException e) {
                reply(exchange, 422, error("artifactory_unreachable", "could not fetch " + url + ": " + e));
                return;
            }
            expected = json.optString("artifact_sha256", "");
        }
        String sha = sha256(bytes);
        if (!expected.isEmpty() && !expected.equalsIgnoreCase(sha)) {
            reply(exchange, 422, error("artifact_checksum_mismatch",
                    "artifact_sha256 " + expected + " differs from the fetched artifact's " + sha));
            return;
        }
        String id = "scan-" + ids.incrementAndGet();
        var scan = new JSONObject().put("id", id).put("status", "queued").put("progress", 0)
                .put("input", new JSONObject().put("sha256", sha).put("file_name", fileName)
                        .put("size", bytes.length))
                .put("scanner_id", "stand-in-node-1").put("engine_version", "stand-in 1.0");
        fields.forEach(scan::put);
        scans.put(id, scan);
        scanned.put(id, bytes);
        reply(exchange, 201, scan);
    }

    /** Each status check moves the scan one step: queued, running, then its end. */
    private synchronized JSONObject advance(JSONObject scan) {
        switch (scan.getString("status")) {
            case "queued" -> scan.put("status", "running").put("progress", 50).put("phase", "static analysis");
            case "running" -> finish(scan);
            default -> { }
        }
        return scan;
    }

    private void finish(JSONObject scan) {
        String text = new String(scanned.get(scan.getString("id")), StandardCharsets.UTF_8);
        String sha = scan.getJSONObject("input").getString("sha256");
        scan.put("progress", 100).remove("phase");
        Matcher outcome = OUTCOME.matcher(text);
        if (outcome.find() && (outcome.group(1).equalsIgnoreCase("failed") || endedPartial.add(sha))) {
            scan.put("status", outcome.group(1).toLowerCase()).put("error", outcome.group(2));
            return;
        }
        var found = new JSONArray();
        var bySeverity = new JSONObject();
        for (String severity : SEVERITIES) {
            bySeverity.put(severity, 0);
        }
        Matcher m = FINDING.matcher(text);
        while (m.find()) {
            String severity = m.group(1).substring(0, 1).toUpperCase() + m.group(1).substring(1).toLowerCase();
            bySeverity.increment(severity);
            found.put(new JSONObject().put("id", "F-" + (found.length() + 1)).put("severity", severity)
                    .put("title", m.group(2)));
        }
        int score = Math.max(0, 100 - 25 * bySeverity.getInt("Critical") - 10 * bySeverity.getInt("High")
                - 4 * bySeverity.getInt("Medium") - bySeverity.getInt("Low"));
        findings.put(scan.getString("id"), found);
        scan.put("status", "completed").put("summary", new JSONObject()
                .put("total_findings", found.length()).put("by_severity", bySeverity)
                .put("aggregate_score", score)
                .put("score_band", score >= 90 ? "A" : score >= 75 ? "B" : score >= 50 ? "C" : "D"));
    }

    private synchronized void cancel(HttpExchange exchange, JSONObject scan) throws IOException {
        String status = scan.getString("status");
        if (status.equals("queued") || status.equals("running")) {
            scan.put("status", "cancelled");
        }
        reply(exchange, 200, scan);
    }

    private void findingsPage(HttpExchange exchange, JSONObject scan) throws IOException {
        var query = new HashMap<String, Integer>();
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[1].matches("\\d+")) {
                query.put(kv[0], Integer.parseInt(kv[1]));
            }
        }
        JSONArray all = findings.getOrDefault(scan.getString("id"), new JSONArray());
        int offset = query.getOrDefault("offset", 0);
        int limit = query.getOrDefault("limit", 100);
        var page = new JSONArray();
        for (int i = offset; i < Math.min(all.length(), offset + limit); i++) {
            page.put(all.get(i));
        }
        reply(exchange, 200, new JSONObject().put("findings", page).put("total", all.length())
                .put("offset", offset).put("limit", limit));
    }

    /** The executive PDF report: not ready at the first request for a completed scan, then served. */
    private void report(HttpExchange exchange, JSONObject scan) throws IOException {
        if (!"completed".equals(scan.getString("status"))) {
            reply(exchange, 409, error("report_not_available", "the scan is " + scan.getString("status")));
            return;
        }
        synchronized (this) {
            if (reportRequested.add(scan.getString("id"))) {
                exchange.getResponseHeaders().set("Retry-After", "1");
                reply(exchange, 202, new JSONObject().put("status", "generating"));
                return;
            }
        }
        var out = new ByteArrayOutputStream();
        try (var document = new PDDocument()) {
            var page = new PDPage();
            document.addPage(page);
            JSONObject summary = scan.getJSONObject("summary");
            try (var text = new PDPageContentStream(document, page)) {
                text.beginText();
                text.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                text.setLeading(18);
                text.newLineAtOffset(72, 720);
                text.showText("Mobile security executive report: " + scan.optString("app_name") + " "
                        + scan.optString("version"));
                for (String severity : SEVERITIES) {
                    text.newLine();
                    text.showText(severity + ": " + summary.getJSONObject("by_severity").getInt(severity));
                }
                text.newLine();
                text.showText("Score: " + summary.getInt("aggregate_score") + " (" + summary.getString("score_band") + ")");
                text.endText();
            }
            document.save(out);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/pdf");
        exchange.sendResponseHeaders(200, out.size());
        exchange.getResponseBody().write(out.toByteArray());
    }

    private static JSONObject error(String code, String message) {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static void reply(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
