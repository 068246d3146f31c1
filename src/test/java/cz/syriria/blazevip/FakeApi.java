/*
 * Runs a small HTTP server on the loopback interface. It answers each endpoint with the status,
 * optional Retry-After header and body set by answer, and counts requests per endpoint. Port 0
 * lets the system choose a free port, which url reads back. Requests are handled on the server's
 * threads while the test calls answer and hits, so both maps are concurrent.
 */
package cz.syriria.blazevip;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpServer;

/** An API on loopback that gives each endpoint a fixed answer, for the refusals the stand-in never gives. */
final class FakeApi implements AutoCloseable {

    private final HttpServer http;
    private final Map<String, String[]> answers = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    FakeApi() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", ex -> {
            // The key is the path with the /api/plugin/v1/ prefix removed, so answers are set
            // under names such as deliveries/claim.
            String endpoint = ex.getRequestURI().getPath().replace("/api/plugin/v1/", "");
            hits.computeIfAbsent(endpoint, k -> new AtomicInteger()).incrementAndGet();
            // An endpoint with no answer gets 404 and an empty JSON object.
            String[] a = answers.getOrDefault(endpoint, new String[]{"404", null, "{}"});
            if (a[1] != null) ex.getResponseHeaders().set("Retry-After", a[1]);
            // Single quotes are turned into double quotes here, so tests can write JSON without
            // escaping.
            byte[] body = a[2].replace('\'', '"').getBytes(StandardCharsets.UTF_8);
            // The body's byte count is sent as a fixed length, before the body itself.
            ex.sendResponseHeaders(Integer.parseInt(a[0]), body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        });
        http.start();
    }

    /** Answers {@code endpoint} ("deliveries/claim", "heartbeat", ...) with this status, Retry-After and body (' for "). */
    FakeApi answer(String endpoint, int status, String retryAfter, String body) {
        answers.put(endpoint, new String[]{String.valueOf(status), retryAfter, body});
        return this;
    }

    int hits(String endpoint) {
        // An endpoint that was never hit reads as 0, and no counter is added to the map.
        return hits.getOrDefault(endpoint, new AtomicInteger()).get();
    }

    String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    @Override
    public void close() {
        // Stops with no delay for exchanges still open.
        http.stop(0);
    }
}
