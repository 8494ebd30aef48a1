package io.jenkins.plugins.secone.security.mobile;

import hudson.remoting.VirtualChannel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import jenkins.MasterToSlaveFileCallable;
import jenkins.security.MasterToSlaveCallable;

import org.apache.commons.lang.StringUtils;

/**
 * HTTP calls to the Mobile Security API. Each one runs where its FilePath or channel lives, so the requests
 * go out from the agent. Every request carries the API key and the User-Agent; a transport failure is an
 * IOException.
 */
final class MobileApi {
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    private MobileApi() {}

    /** An HTTP status and the response body. */
    static final class Response implements Serializable {
        private static final long serialVersionUID = 1L;
        final int status;
        final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        boolean isSuccess() {
            return status >= 200 && status < 300;
        }
    }

    private static HttpRequest.Builder request(String url, String apiKey, String userAgent) {
        return HttpRequest.newBuilder(URI.create(url)).header("X-API-Key", apiKey).header("User-Agent", userAgent);
    }

    private static Response send(HttpRequest request) throws IOException, InterruptedException {
        var r = HTTP.send(request, BodyHandlers.ofString());
        return new Response(r.statusCode(), r.body());
    }

    /** Uploads the file it runs on as multipart/form-data, with each metadata field as a form field. */
    static final class Submit extends MasterToSlaveFileCallable<Response> {
        private static final long serialVersionUID = 1L;
        private final String url;
        private final String apiKey;
        private final String userAgent;
        private final Map<String, String> fields;

        Submit(String url, String apiKey, String userAgent, Map<String, String> fields) {
            this.url = url;
            this.apiKey = apiKey;
            this.userAgent = userAgent;
            this.fields = fields;
        }

        @Override
        public Response invoke(File f, VirtualChannel channel) throws IOException, InterruptedException {
            String boundary = "Sec1Boundary" + UUID.randomUUID();
            var head = new StringBuilder();
            for (var field : fields.entrySet()) {
                head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                        .append(field.getKey()).append("\"\r\n\r\n")
                        .append(StringUtils.defaultString(field.getValue())).append("\r\n");
            }
            head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                    .append(f.getName()).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
            var body = BodyPublishers.concat(BodyPublishers.ofString(head.toString()),
                    BodyPublishers.ofFile(f.toPath()), BodyPublishers.ofString("\r\n--" + boundary + "--\r\n"));
            return send(request(url, apiKey, userAgent)
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(body).build());
        }
    }

    /** A request without a body, such as GET or DELETE. */
    static class Call extends MasterToSlaveCallable<Response, IOException> {
        private static final long serialVersionUID = 1L;
        private final String method;
        private final String url;
        private final String apiKey;
        private final String userAgent;
        private final String json;

        Call(String method, String url, String apiKey, String userAgent) {
            this(method, url, apiKey, userAgent, null);
        }

        private Call(String method, String url, String apiKey, String userAgent, String json) {
            this.method = method;
            this.url = url;
            this.apiKey = apiKey;
            this.userAgent = userAgent;
            this.json = json;
        }

        @Override
        public Response call() throws IOException {
            var request = request(url, apiKey, userAgent);
            if (json != null) {
                request.header("Content-Type", "application/json");
            }
            try {
                return send(request.method(method, json == null
                        ? BodyPublishers.noBody() : BodyPublishers.ofString(json)).build());
            } catch (InterruptedException e) {
                // Kept for the caller, whose next wait then ends with InterruptedException.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted during " + method + " " + url);
            }
        }
    }

    /** POSTs a JSON body. */
    static final class PostJson extends Call {
        private static final long serialVersionUID = 1L;

        PostJson(String url, String apiKey, String userAgent, String json) {
            super("POST", url, apiKey, userAgent, json);
        }
    }

    /**
     * Downloads into the file it runs on. On 200 the body is written to the file; otherwise the status comes
     * back with the error body, or "retry-after:N" when the answer carries a Retry-After header.
     */
    static final class Download extends MasterToSlaveFileCallable<Response> {
        private static final long serialVersionUID = 1L;
        private final String url;
        private final String apiKey;
        private final String userAgent;

        Download(String url, String apiKey, String userAgent) {
            this.url = url;
            this.apiKey = apiKey;
            this.userAgent = userAgent;
        }

        @Override
        public Response invoke(File f, VirtualChannel channel) throws IOException, InterruptedException {
            var r = HTTP.send(request(url, apiKey, userAgent).GET().build(), BodyHandlers.ofInputStream());
            try (InputStream in = r.body()) {
                if (r.statusCode() == 200) {
                    Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    return new Response(200, "");
                }
                var retryAfter = r.headers().firstValue("Retry-After");
                return new Response(r.statusCode(), retryAfter.isPresent()
                        ? "retry-after:" + retryAfter.get().trim()
                        : new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }

    /** The SHA-256 of the file it runs on, as lowercase hex. */
    static final class Sha256 extends MasterToSlaveFileCallable<String> {
        private static final long serialVersionUID = 1L;

        @Override
        public String invoke(File f, VirtualChannel channel) throws IOException {
            try (InputStream in = Files.newInputStream(f.toPath())) {
                var digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    digest.update(buffer, 0, n);
                }
                return HexFormat.of().formatHex(digest.digest());
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
        }
    }
}
