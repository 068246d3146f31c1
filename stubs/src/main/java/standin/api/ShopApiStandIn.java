// Stand-in for the shop's plugin API (it can't be had here), written from the plugin's ApiClient
// calls: claim, ack, heartbeat, the active-VIP export and code redemption, on 127.0.0.1. Its state
// (token, versions, active VIPs, waiting deliveries, redeem codes) comes from a JSON file; see README.
//
//   java -cp stubs/target/blazevip-stubs.jar standin.api.ShopApiStandIn <data.json> [port]
package standin.api;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ShopApiStandIn {

    private static final String PREFIX = "/api/plugin/v1/";
    private static final long CLAIM_LAPSE_MILLIS = 60_000;
    private static final int GIVE_UP_AFTER = 5;

    /** One delivery as the shop holds it. */
    private static final class Delivery {
        final JsonObject row;
        String claimToken;
        long claimedUntil;
        int attempt;
        int failures;
        String endStatus;   // PROCESSED or GAVE_UP once ended

        Delivery(JsonObject row) {
            this.row = row;
        }
    }

    private final JsonObject data;
    private final PrintStream out;
    private final HttpServer http;
    private final Map<String, Delivery> deliveries = new LinkedHashMap<>();
    private final Map<String, JsonObject> vips = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> received = new HashMap<>();
    private int orders;

    public ShopApiStandIn(JsonObject data, int port, PrintStream out) throws IOException {
        this.data = data;
        this.out = out;
        for (JsonElement v : array("vips")) vips.put(key(v.getAsJsonObject().get("player").getAsString()), v.getAsJsonObject());
        for (JsonElement d : array("deliveries")) add(d.getAsJsonObject());
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(PREFIX, this::handle);
        http.start();
        out.println("[api] listening on http://localhost:" + port() + " with token " + text("token"));
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: <data.json> [port]");
            System.exit(2);
        }
        JsonObject data = JsonParser.parseString(Files.readString(Path.of(args[0]))).getAsJsonObject();
        new ShopApiStandIn(data, args.length > 1 ? Integer.parseInt(args[1]) : 8085, System.out);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Puts a delivery (deliveryId, type, orderNumber, payload) in the queue. */
    public synchronized void add(JsonObject delivery) {
        JsonObject row = delivery.deepCopy();
        if (!row.has("orderId")) row.addProperty("orderId", "order-" + row.get("deliveryId").getAsString());
        if (!row.has("createdAt")) row.addProperty("createdAt", Instant.now().toString());
        deliveries.put(row.get("deliveryId").getAsString(), new Delivery(row));
    }

    /** Request bodies received so far at an endpoint ("deliveries/claim", "deliveries/ack", "heartbeat", "redeem"). */
    public synchronized List<JsonObject> received(String endpoint) {
        return new ArrayList<>(received.getOrDefault(endpoint, List.of()));
    }

    private JsonArray array(String key) {
        return data.has(key) ? data.getAsJsonArray(key) : new JsonArray();
    }

    private String text(String key) {
        return data.has(key) && !data.get(key).isJsonNull() ? data.get(key).getAsString() : null;
    }

    private static String key(String player) {
        return player.toLowerCase(Locale.ROOT);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String endpoint = ex.getRequestURI().getPath().substring(PREFIX.length());
            String raw = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = raw.isBlank() ? new JsonObject() : JsonParser.parseString(raw).getAsJsonObject();
            received.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(body);
            if (!("Bearer " + text("token")).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                reply(ex, 401, object("code", "INVALID_TOKEN"), endpoint + ": 401, wrong token");
                return;
            }
            String version = ex.getRequestHeaders().getFirst("X-BlazeVip-Version");
            if ((endpoint.equals("deliveries/claim") || endpoint.equals("heartbeat"))
                    && compare(version, text("minimumSupportedVersion")) < 0) {
                reply(ex, 426, object("minimumSupportedVersion", text("minimumSupportedVersion")),
                        endpoint + ": 426, plugin " + version + " is below the minimum");
                return;
            }
            switch (endpoint) {
                case "deliveries/claim" -> claim(ex, body);
                case "deliveries/ack" -> ack(ex, body);
                case "heartbeat" -> heartbeat(ex, body);
                case "vips" -> vips(ex);
                case "redeem" -> redeem(ex, body);
                default -> reply(ex, 404, object("code", "NOT_FOUND"), endpoint + ": 404");
            }
        }
    }

    private void claim(HttpExchange ex, JsonObject body) throws IOException {
        int limit = body.has("limit") ? body.get("limit").getAsInt() : 25;
        long now = System.currentTimeMillis();
        JsonArray handed = new JsonArray();
        List<String> ids = new ArrayList<>();
        for (Delivery d : deliveries.values()) {
            if (handed.size() >= limit) break;
            if (d.endStatus != null || d.claimedUntil > now) continue;
            d.claimToken = UUID.randomUUID().toString();
            d.claimedUntil = now + CLAIM_LAPSE_MILLIS;
            d.attempt++;
            JsonObject row = d.row.deepCopy();
            row.addProperty("claimToken", d.claimToken);
            row.addProperty("attempt", d.attempt);
            handed.add(row);
            ids.add(row.get("deliveryId").getAsString());
        }
        JsonObject res = new JsonObject();
        res.add("deliveries", handed);
        res.add("plugin", versions());
        reply(ex, 200, res, "claim: " + (ids.isEmpty() ? "nothing waiting" : String.join(", ", ids)));
    }

    private void ack(HttpExchange ex, JsonObject body) throws IOException {
        String id = body.get("deliveryId").getAsString();
        Delivery d = deliveries.get(id);
        if (d == null) {
            reply(ex, 404, object("code", "NOT_FOUND"), "ack " + id + ": 404, unknown delivery");
            return;
        }
        if (d.endStatus != null || !body.get("claimToken").getAsString().equals(d.claimToken)) {
            String status = d.endStatus != null ? "ALREADY_" + d.endStatus : "CLAIM_TOKEN_MISMATCH";
            reply(ex, 409, object("status", status), "ack " + id + ": 409 " + status);
            return;
        }
        String status;
        if (body.get("success").getAsBoolean()) {
            status = d.endStatus = "PROCESSED";
            JsonObject p = d.row.getAsJsonObject("payload");
            String type = d.row.get("type").getAsString();
            String player = type.endsWith("_VIP") ? p.get("playerName").getAsString() : null;
            if (type.equals("GRANT_VIP")) {
                JsonObject vip = new JsonObject();
                vip.addProperty("player", player);
                vip.add("uuid", p.get("playerUuid"));
                vip.add("packageName", p.get("packageName"));
                vip.add("expiresAt", p.get("expiresAt"));
                vips.put(key(player), vip);
            } else if (type.equals("REVOKE_VIP")) {
                vips.remove(key(player));
            }
        } else if (++d.failures >= GIVE_UP_AFTER) {
            status = d.endStatus = "GAVE_UP";
        } else {
            status = "FAILED";
            d.claimedUntil = 0;
        }
        reply(ex, 200, object("status", status), "ack " + id + ": success=" + body.get("success")
                + (body.has("error") ? " error=" + body.get("error").getAsString() : "")
                + (body.has("alreadyProcessed") && body.get("alreadyProcessed").getAsBoolean() ? " alreadyProcessed" : "")
                + " executed=" + body.get("executed") + " -> " + status);
    }

    private void heartbeat(HttpExchange ex, JsonObject body) throws IOException {
        String version = body.has("pluginVersion") ? body.get("pluginVersion").getAsString() : null;
        JsonObject res = versions();
        res.addProperty("serverTime", Instant.now().toString());
        res.add("nextHeartbeatSeconds", data.get("nextHeartbeatSeconds"));
        res.addProperty("outdated", compare(version, text("latestVersion")) < 0);
        res.addProperty("unsupported", compare(version, text("minimumSupportedVersion")) < 0);
        reply(ex, 200, res, "heartbeat: plugin " + version + ", capabilities " + body.get("capabilities")
                + ", store " + body.get("processedStoreSize") + ", commands " + body.get("commands"));
    }

    private void vips(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String kv : query.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(p[0], p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        }
        List<JsonObject> all = new ArrayList<>(vips.values());
        int from = Math.min(all.size(), Integer.parseInt(q.getOrDefault("cursor", "0")));
        int to = Math.min(all.size(), from + Integer.parseInt(q.getOrDefault("limit", "500")));
        JsonArray page = new JsonArray();
        all.subList(from, to).forEach(page::add);
        JsonObject res = new JsonObject();
        res.add("vips", page);
        if (to < all.size()) res.addProperty("nextCursor", String.valueOf(to));
        reply(ex, 200, res, "vips: " + page.size() + " from " + from + (to < all.size() ? ", more follow" : ""));
    }

    private void redeem(HttpExchange ex, JsonObject body) throws IOException {
        String code = body.get("code").getAsString();
        String player = body.get("playerName").getAsString();
        JsonObject codes = data.has("codes") ? data.getAsJsonObject("codes") : new JsonObject();
        JsonObject res = new JsonObject();
        JsonElement pkg = codes.get(code);
        if (pkg == null) {
            res.addProperty("ok", false);
            res.addProperty("code", "INVALID_CODE");
            res.addProperty("message", "Tento kód neexistuje.");
        } else if (pkg.getAsJsonObject().has("usedBy")) {
            res.addProperty("ok", false);
            res.addProperty("code", "ALREADY_USED");
            res.addProperty("message", "Tento kód už byl použit.");
        } else {
            JsonObject payload = pkg.getAsJsonObject().deepCopy();
            pkg.getAsJsonObject().addProperty("usedBy", player);
            payload.addProperty("playerName", player);
            String order = "R" + (++orders);
            JsonObject d = new JsonObject();
            d.addProperty("deliveryId", "redeem-" + order);
            d.addProperty("type", "GRANT_VIP");
            d.addProperty("orderNumber", order);
            d.add("payload", payload);
            add(d);
            res.addProperty("ok", true);
            res.addProperty("orderNumber", order);
            res.addProperty("message", "Kód uplatněn: " + payload.get("packageName").getAsString() + ".");
        }
        reply(ex, 200, res, "redeem " + code + " for " + player + ": " + res);
    }

    private JsonObject versions() {
        JsonObject o = new JsonObject();
        o.addProperty("latestVersion", text("latestVersion"));
        o.addProperty("minimumSupportedVersion", text("minimumSupportedVersion"));
        return o;
    }

    private static JsonObject object(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    /** Dotted numeric versions, segment by segment; a missing version counts as oldest. */
    static int compare(String a, String b) {
        if (a == null || b == null) return a == null ? (b == null ? 0 : -1) : 1;
        String[] x = a.replaceFirst("^[vV]", "").split("[.+-]");
        String[] y = b.replaceFirst("^[vV]", "").split("[.+-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private void reply(HttpExchange ex, int status, JsonObject body, String logLine) throws IOException {
        out.println("[api] " + logLine);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
