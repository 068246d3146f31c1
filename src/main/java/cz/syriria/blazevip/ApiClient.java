package cz.syriria.blazevip;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

// HTTP client for the plugin API (java.net.http + Gson). Every call is blocking.
public final class ApiClient {

    // Capabilities sent by default; the caller may replace them via setCapabilities.
    public static final List<String> BASE_CAPABILITIES = List.of("delivery-v2", "revoke", "test", "heartbeat", "redeem", "command-list");

    // Fallback redeem messages, used when the server response carries no usable message.
    public static final String REDEEM_GENERIC_ERROR =
            "Kód se nepodařilo uplatnit. Zkus to prosím později.";
    public static final String REDEEM_GENERIC_OK =
            "Kód uplatněn. Doručení proběhne za pár vteřin.";
    // Maximum length of a server-supplied redeem message.
    private static final int REDEEM_MESSAGE_MAX = 256;

    // Delivery types the plugin knows; anything else maps to UNKNOWN.
    public enum DeliveryType {
        GRANT_VIP, REVOKE_VIP, TEST, UNKNOWN;

        /**
         * Matching is exact and case-sensitive, so null, "grant_vip" or any unrecognised string
         * all map to UNKNOWN.
         */
        public static DeliveryType from(String raw) {
            if (raw == null) return UNKNOWN;
            return switch (raw) {
                case "GRANT_VIP" -> GRANT_VIP;
                case "REVOKE_VIP" -> REVOKE_VIP;
                case "TEST" -> TEST;
                default -> UNKNOWN;
            };
        }
    }

    // `type` stays the wire string. `payloadProblem` describes a schema violation in an
    // otherwise valid row (the row is kept as a Delivery instead of being skipped). Rows
    // without a deliveryId/claimToken are not representable here: they are counted in
    // ClaimResult.skipped.
    public record Delivery(
            String deliveryId,
            String type,
            String claimToken,
            String orderId,
            String orderNumber,
            String createdAt,
            int attempt,
            String playerName,
            String playerUuid,
            String packageName,
            List<String> commands,
            String expiresAt,
            boolean test,
            List<RawAction> actions,
            String payloadProblem) {
        public DeliveryType deliveryType() {
            return DeliveryType.from(type);
        }

        // Admin-facing label: the order number followed by the delivery id, or just the
        // delivery id when there is no order number.
        public String label() {
            // For example, orderNumber "1042" and deliveryId "d7" give "1042 (d7)". A null
            // deliveryId is printed as "null".
            return orderNumber != null ? orderNumber + " (" + deliveryId + ")" : deliveryId;
        }
    }

    // One raw actions[] entry, captured with strict string typing (Gson's getAsString() would
    // coerce 123 to "123"). `hasExpiresAt` records whether the key was present at all.
    public record RawAction(String type, String group, String expiresAt, boolean hasExpiresAt, String problem) {}

    public record PluginInfo(String latestVersion, String minimumSupportedVersion, Boolean outdated) {}

    public record ClaimResult(List<Delivery> deliveries, PluginInfo plugin, int skipped) {}

    public record HeartbeatResult(
            String serverTime,
            String latestVersion,
            String minimumSupportedVersion,
            boolean outdated,
            boolean unsupported,
            int nextHeartbeatSeconds) {}

    public enum AckOutcome { ACCEPTED, DISCARD }

    public record AckResult(AckOutcome outcome, String status) {}

    // One entry of the active-VIP export; `uuid` may be null.
    public record VipEntry(String player, String uuid, String packageName, String expiresAt) {}

    public record RedeemResult(boolean ok, String code, String message, String orderNumber) {}

    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);

    private final String baseUrl;
    private final String token;
    private final String pluginVersion;
    private final HttpClient http;
    // Sent on every request via X-BlazeVip-Capabilities. Volatile: it may be replaced from
    // another thread than the one issuing requests.
    private volatile List<String> capabilities = BASE_CAPABILITIES;

    public ApiClient(String baseUrl, String token, Duration connectTimeout, String pluginVersion) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.token = token;
        // The version goes into User-Agent, X-BlazeVip-Version and the heartbeat body, so a blank
        // value is replaced rather than sent empty.
        this.pluginVersion = pluginVersion == null || pluginVersion.isBlank() ? "unknown" : pluginVersion;
        this.http = HttpClient.newBuilder()
                .connectTimeout(connectTimeout)
                // Bearer is sent here only — a redirect elsewhere must not relay it.
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    public void setCapabilities(List<String> capabilities) {
        // List.copyOf stores an unmodifiable snapshot, so later changes to the caller's list have
        // no effect. A null list or a null element throws NullPointerException.
        this.capabilities = List.copyOf(capabilities);
    }

    public List<String> getCapabilities() {
        return capabilities;
    }

    /**
     * Status checks run in order: 401, scoped 403, 426, 429, then anything other than 200. A
     * malformed 200 body surfaces as an unchecked Gson exception, not IOException.
     */
    public ClaimResult claimDeliveries(int limit) throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("limit", limit);
        HttpResponse<String> res = send(jsonPost("/api/plugin/v1/deliveries/claim", body));
        int sc = res.statusCode();
        if (sc == 401) throw new InvalidTokenException();
        // A 403 counts as a scope failure only when the body's code is INSUFFICIENT_SCOPE. Any
        // other 403 falls through to the generic IOException.
        if (sc == 403 && "INSUFFICIENT_SCOPE".equals(errorCode(res.body()))) throw new InsufficientScopeException();
        if (sc == 426) throw new PluginUnsupportedException(minimumVersionFrom(res.body()));
        if (sc == 429) throw new RateLimitedException(retryAfter(res));
        if (sc != 200) throw new IOException("claim failed: HTTP " + sc + " " + truncate(res.body(), 300));
        return parseClaimResponse(res.body());
    }

    // One executed command reported in the ack's `executed` field; `error` is null on success.
    public record ExecutedCommand(String command, boolean ok, String error) {}

    public AckResult ack(String deliveryId, String claimToken, boolean success, String error,
                         Instant executedAt, boolean alreadyProcessed) throws IOException, InterruptedException {
        return ack(deliveryId, claimToken, success, error, executedAt, alreadyProcessed, List.of());
    }

    /**
     * Only 200 is ACCEPTED. 409 and 404 mean the server will not take this ack, so the outcome is
     * DISCARD. 403 and 426 get no special handling here and end in the default IOException.
     */
    public AckResult ack(String deliveryId, String claimToken, boolean success, String error,
                         Instant executedAt, boolean alreadyProcessed,
                         List<ExecutedCommand> executed) throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("deliveryId", deliveryId);
        body.addProperty("claimToken", claimToken);
        body.addProperty("success", success);
        // The error text is capped at 1000 chars, and the field is omitted entirely when null.
        if (error != null) body.addProperty("error", truncate(error, 1000));
        if (executedAt != null) body.addProperty("executedAt", executedAt.toString());
        body.addProperty("alreadyProcessed", alreadyProcessed);
        // At most 60 executed entries are sent.
        if (executed != null && !executed.isEmpty()) {
            JsonArray arr = new JsonArray();
            // For example, 75 executed entries send only the first 60; the remaining 15 are
            // dropped without notice.
            for (ExecutedCommand c : executed.subList(0, Math.min(executed.size(), 60))) {
                JsonObject o = new JsonObject();
                o.addProperty("command", truncate(c.command(), 1000));
                o.addProperty("ok", c.ok());
                if (c.error() != null) o.addProperty("error", truncate(c.error(), 300));
                arr.add(o);
            }
            body.add("executed", arr);
        }
        HttpResponse<String> res = send(jsonPost("/api/plugin/v1/deliveries/ack", body));
        int sc = res.statusCode();
        if (sc == 401) throw new InvalidTokenException();
        if (sc == 429) throw new RateLimitedException(retryAfter(res));
        return switch (sc) {
            case 200 -> {
                String status = stringField(res.body(), "status");
                // The server status is used when present, else "OK". A missing or unparseable body
                // does not fail the ack.
                yield new AckResult(AckOutcome.ACCEPTED, status != null ? status : "OK");
            }
            case 409 -> {
                String status = stringField(res.body(), "status");
                yield new AckResult(AckOutcome.DISCARD, status != null ? status : "CONFLICT");
            }
            // The 404 body is not read, so the status is always NOT_FOUND.
            case 404 -> new AckResult(AckOutcome.DISCARD, "NOT_FOUND");
            default -> throw new IOException("ack failed: HTTP " + sc + " " + truncate(res.body(), 300));
        };
    }

    // Liveness ping. commandList == null omits the `commands` field; an empty list is sent as
    // an empty array.
    public HeartbeatResult heartbeat(String minecraftVersion, String serverSoftware, boolean onlineMode,
                                     Instant lastDeliveryAt, int processedStoreSize,
                                     List<String> commandList) throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("pluginVersion", pluginVersion);
        body.addProperty("minecraftVersion", minecraftVersion);
        // A null serverSoftware is sent as "", capped at 120 chars.
        body.addProperty("serverSoftware", truncate(serverSoftware == null ? "" : serverSoftware, 120));
        body.addProperty("onlineMode", onlineMode);
        if (lastDeliveryAt != null) body.addProperty("lastDeliveryAt", lastDeliveryAt.toString());
        else body.add("lastDeliveryAt", JsonNull.INSTANCE);
        body.addProperty("processedStoreSize", processedStoreSize);
        JsonArray caps = new JsonArray();
        // The capabilities field is read here and again in request(). A setCapabilities call in
        // between can make the body list differ from the header.
        for (String c : capabilities) caps.add(c);
        body.add("capabilities", caps);
        if (commandList != null) {
            JsonArray arr = new JsonArray();
            for (String c : commandList) arr.add(c);
            body.add("commands", arr);
        }
        HttpResponse<String> res = send(jsonPost("/api/plugin/v1/heartbeat", body));
        int sc = res.statusCode();
        if (sc == 401) throw new InvalidTokenException();
        if (sc == 403 && "INSUFFICIENT_SCOPE".equals(errorCode(res.body()))) throw new InsufficientScopeException();
        if (sc == 426) throw new PluginUnsupportedException(minimumVersionFrom(res.body()));
        if (sc == 429) throw new RateLimitedException(retryAfter(res));
        if (sc != 200) throw new IOException("heartbeat failed: HTTP " + sc + " " + truncate(res.body(), 300));
        return parseHeartbeatResponse(res.body());
    }

    // Pages through the active-VIP export (/api/plugin/v1/vips) by cursor. Any non-200 response
    // throws, so an incomplete export is never returned.
    public List<VipEntry> fetchActiveVips() throws IOException, InterruptedException {
        List<VipEntry> all = new ArrayList<>();
        String cursor = null;
        do {
            // Each page asks for 500 entries. The cursor is URL-encoded because it is
            // server-supplied and may contain reserved characters.
            String path = "/api/plugin/v1/vips?limit=500"
                    + (cursor != null ? "&cursor=" + URLEncoder.encode(cursor, StandardCharsets.UTF_8) : "");
            HttpResponse<String> res = send(request(path).GET());
            if (res.statusCode() == 401) throw new InvalidTokenException();
            if (res.statusCode() == 429) throw new RateLimitedException(retryAfter(res));
            if (res.statusCode() != 200) {
                throw new IOException("vips failed: HTTP " + res.statusCode());
            }
            // A non-JSON or non-object body throws an unchecked Gson/IllegalStateException rather
            // than IOException.
            JsonObject root = JsonParser.parseString(res.body()).getAsJsonObject();
            JsonArray arr = arr(root, "vips");
            if (arr != null) {
                for (JsonElement el : arr) {
                    if (!el.isJsonObject()) continue;
                    JsonObject v = el.getAsJsonObject();
                    String player = str(v, "player");
                    if (player == null) continue; // required identity field missing → skip entry
                    all.add(new VipEntry(player, str(v, "uuid"),
                            str(v, "packageName"), str(v, "expiresAt")));
                }
            }
            // A missing, null or non-primitive nextCursor ends the loop. A numeric cursor is
            // coerced to its string form by str.
            cursor = str(root, "nextCursor");
        } while (cursor != null);
        return all;
    }

    // Redeems a player-supplied code. 401 throws InvalidTokenException, 429 becomes a
    // RATE_LIMITED result, any other non-200 status throws an IOException.
    public RedeemResult redeem(String code, String playerName, String identifierType)
            throws IOException, InterruptedException {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("playerName", playerName);
        if (identifierType != null) body.addProperty("identifierType", identifierType);
        HttpResponse<String> res = send(jsonPost("/api/plugin/v1/redeem", body));
        int sc = res.statusCode();
        if (sc == 401) throw new InvalidTokenException();
        // Unlike claim and heartbeat, a 429 here is returned as a result instead of thrown. The
        // server's message is kept, the code is forced to RATE_LIMITED, and Retry-After is not
        // read.
        if (sc == 429) {
            RedeemResult r = parseRedeemResponse(res.body());
            return new RedeemResult(false, "RATE_LIMITED", r.message(), null);
        }
        if (sc != 200) throw new IOException("redeem failed: HTTP " + sc + " " + truncate(res.body(), 300));
        return parseRedeemResponse(res.body());
    }

    /**
     * Parses one {@code /api/plugin/v1/deliveries/claim} response body.
     *
     * <p>Rows that are not JSON objects or lack a non-blank {@code deliveryId}/{@code claimToken}
     * are counted as skipped. Type problems inside the payload are kept on the {@link Delivery}
     * as {@code payloadProblem}.
     */
    public static ClaimResult parseClaimResponse(String body) {
        JsonElement parsed = JsonParser.parseString(body);
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("claim response is not a JSON object");
        }
        JsonObject root = parsed.getAsJsonObject();
        List<Delivery> out = new ArrayList<>();
        int skipped = 0;

        JsonArray arr = arr(root, "deliveries");
        if (arr != null) {
            for (JsonElement el : arr) {
                if (!el.isJsonObject()) { skipped++; continue; }
                JsonObject d = el.getAsJsonObject();
                // Without a deliveryId the ack has no key; without a claimToken there is nothing
                // to authenticate it with. Both must be non-blank.
                String deliveryId = str(d, "deliveryId");
                String claimToken = str(d, "claimToken");
                if (deliveryId == null || deliveryId.isBlank()
                        || claimToken == null || claimToken.isBlank()) {
                    skipped++;
                    continue;
                }
                JsonObject p = obj(d, "payload");
                // A missing or non-object payload becomes empty, so every payload field falls back
                // to null, false or an empty list.
                if (p == null) p = new JsonObject();

                // Non-string command entries are recorded as a payload problem rather than
                // coerced (getAsString() would stringify numbers and booleans).
                String problem = null;
                List<String> cmds = new ArrayList<>();
                JsonElement cmdEl = p.get("commands");
                if (cmdEl != null && !cmdEl.isJsonNull()) {
                    if (!cmdEl.isJsonArray()) {
                        // Only the last problem found is kept. An actions problem further down
                        // overwrites a commands problem.
                        problem = "payload.commands is not an array";
                    } else {
                        for (JsonElement c : cmdEl.getAsJsonArray()) {
                            // Non-string entries are dropped from the list, and the string entries
                            // around them are kept.
                            if (c.isJsonPrimitive() && c.getAsJsonPrimitive().isString()) cmds.add(c.getAsString());
                            else problem = "payload.commands contains a non-string entry";
                        }
                    }
                }

                // actions[] — captured raw with strict typing; problems in single entries are
                // kept on the RawAction.
                List<RawAction> actions = new ArrayList<>();
                JsonElement actEl = p.get("actions");
                if (actEl != null && !actEl.isJsonNull()) {
                    if (!actEl.isJsonArray()) {
                        problem = "payload.actions is not an array";
                    } else {
                        // Problems inside single entries stay on each RawAction and do not set
                        // payloadProblem.
                        for (JsonElement a : actEl.getAsJsonArray()) actions.add(parseAction(a));
                    }
                }

                out.add(new Delivery(
                        /*deliveryId*/ deliveryId,
                        /*type*/ str(d, "type"),
                        /*claimToken*/ claimToken,
                        /*orderId*/ str(d, "orderId"),
                        /*orderNumber*/ str(d, "orderNumber"),
                        /*createdAt*/ str(d, "createdAt"),
                        /*attempt*/ intOr(d, "attempt", 0),
                        /*playerName*/ str(p, "playerName"),
                        /*playerUuid*/ str(p, "playerUuid"),
                        /*packageName*/ str(p, "packageName"),
                        /*commands*/ List.copyOf(cmds),
                        /*expiresAt*/ str(p, "expiresAt"),
                        /*test*/ boolOr(p, "test", false),
                        /*actions*/ List.copyOf(actions),
                        /*payloadProblem*/ problem));
            }
        }

        PluginInfo info = null;
        JsonObject pl = obj(root, "plugin");
        if (pl != null) {
            info = new PluginInfo(
                    str(pl, "latestVersion"),
                    str(pl, "minimumSupportedVersion"),
                    pl.has("outdated") && !pl.get("outdated").isJsonNull() ? boolOr(pl, "outdated", false) : null);
        }

        // The list is immutable, so callers cannot alter the parsed deliveries.
        return new ClaimResult(List.copyOf(out), info, skipped);
    }

    // Strict per-entry capture — see RawAction. Null or non-object entries yield a RawAction
    // carrying a problem.
    static RawAction parseAction(JsonElement el) {
        // A null element from Gson is a JsonNull, not Java null, so both checks are needed.
        if (el == null || !el.isJsonObject()) {
            return new RawAction(null, null, null, false, "action is not a JSON object");
        }
        JsonObject a = el.getAsJsonObject();
        String problem = null;
        // strictString = non-null only for a real JSON string — any other non-null value is
        // recorded as a problem.
        String type = strictString(a, "type");
        // A JSON null counts as absent, not as a problem. When several fields are wrong, the last
        // check wins.
        if (a.has("type") && !a.get("type").isJsonNull() && type == null) {
            problem = "action.type is not a string";
        }
        String group = strictString(a, "group");
        if (a.has("group") && !a.get("group").isJsonNull() && group == null) {
            problem = "action.group is not a string";
        }
        // expiresAt: must be a string or null; a number/object/boolean is a problem.
        boolean hasExpires = a.has("expiresAt");
        String expires = strictString(a, "expiresAt");
        if (hasExpires && !a.get("expiresAt").isJsonNull() && expires == null) {
            problem = "action.expiresAt is neither a string nor null";
        }
        return new RawAction(type, group, expires, hasExpires, problem);
    }

    // Strict string access: the raw element must really be a JSON string. JsonElement.getAsString()
    // coerces numbers/booleans (123 → "123", true → "true"). Anything else → null.
    private static String strictString(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // This returns null for a missing key, JSON null, numbers, booleans, objects and arrays.
        if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) return e.getAsString();
        return null;
    }

    /**
     * Parses the heartbeat response JSON.
     */
    public static HeartbeatResult parseHeartbeatResponse(String body) {
        JsonElement parsed = JsonParser.parseString(body);
        if (!parsed.isJsonObject()) throw new IllegalArgumentException("heartbeat response is not a JSON object");
        JsonObject r = parsed.getAsJsonObject();
        return new HeartbeatResult(
                str(r, "serverTime"),
                str(r, "latestVersion"),
                str(r, "minimumSupportedVersion"),
                boolOr(r, "outdated", false),
                boolOr(r, "unsupported", false),
                intOr(r, "nextHeartbeatSeconds", 0));
    }

    /** Parses the redeem response JSON. Unparseable or non-object bodies yield a failed result
     *  with {@link #REDEEM_GENERIC_ERROR} instead of throwing. The server's `message` is
     *  sanitized and truncated; when it is missing or empty the generic wording is used.
     *  `code` is kept only on failure, `orderNumber` only on success. */
    public static RedeemResult parseRedeemResponse(String body) {
        JsonObject r;
        try {
            // Any body that fails to parse as an object, including null, yields the generic
            // failure instead of throwing.
            JsonElement parsed = JsonParser.parseString(body == null ? "" : body);
            if (!parsed.isJsonObject()) return new RedeemResult(false, null, REDEEM_GENERIC_ERROR, null);
            r = parsed.getAsJsonObject();
        } catch (RuntimeException e) {
            return new RedeemResult(false, null, REDEEM_GENERIC_ERROR, null);
        }
        // Only a JSON boolean true counts. A string "true" gives ok = false.
        boolean ok = boolOr(r, "ok", false);
        // strictString: a number/boolean message is ignored and falls back to the generic text.
        String message = strictString(r, "message");
        if (message != null) {
            // Replace control characters and line separators, then cap the length.
            message = message.replaceAll("[\\p{Cc}\\u2028\\u2029]", " ").trim();
            // The cap counts UTF-16 chars, not code points.
            if (message.length() > REDEEM_MESSAGE_MAX) message = message.substring(0, REDEEM_MESSAGE_MAX);
        }
        if (message == null || message.isEmpty()) {
            message = ok ? REDEEM_GENERIC_OK : REDEEM_GENERIC_ERROR;
        }
        return new RedeemResult(
                ok,
                ok ? null : strictString(r, "code"),
                message,
                ok ? strictString(r, "orderNumber") : null);
    }

    // ---- JSON extraction helpers (null-safe, type-tolerant) ----

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // Unlike strictString, this coerces numbers and booleans: 123 becomes "123" and true
        // becomes "true".
        return (e == null || e.isJsonNull() || !e.isJsonPrimitive()) ? null : e.getAsString();
    }

    private static int intOr(JsonObject o, String key, int def) {
        JsonElement e = o.get(key);
        // JSON null is a JsonNull, not a primitive, so it gets the default. A boolean or a
        // non-numeric string throws NumberFormatException and also gets the default.
        if (e == null || !e.isJsonPrimitive()) return def;
        try {
            return e.getAsInt();
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    private static boolean boolOr(JsonObject o, String key, boolean def) {
        JsonElement e = o.get(key);
        // Only a real JSON boolean is read. A string "true" or a number 1 returns the default.
        return (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean())
                ? def : e.getAsBoolean();
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return (e != null && e.isJsonArray()) ? e.getAsJsonArray() : null;
    }

    private static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return (e != null && e.isJsonObject()) ? e.getAsJsonObject() : null;
    }

    // Reads one top-level string field from a response body; any parse problem yields null.
    private static String stringField(String body, String key) {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? str(e.getAsJsonObject(), key) : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static String errorCode(String body) {
        return stringField(body, "code");
    }

    private static String minimumVersionFrom(String body) {
        return stringField(body, "minimumSupportedVersion");
    }

    private HttpRequest.Builder jsonPost(String path, JsonObject body) {
        // BodyPublishers.ofString encodes the JSON as UTF-8.
        return request(path)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .header("Content-Type", "application/json");
    }

    private HttpRequest.Builder request(String path) {
        // The bearer token goes on every request, GET included. URI.create throws
        // IllegalArgumentException if baseUrl plus path is not a valid URI.
        return HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("Authorization", "Bearer " + token)
                .header("Accept", "application/json")
                .header("User-Agent", "BlazeVip/" + pluginVersion)
                .header("X-BlazeVip-Version", pluginVersion)
                .header("X-BlazeVip-Capabilities", String.join(",", capabilities))
                .timeout(REQUEST_TIMEOUT);
    }

    private HttpResponse<String> send(HttpRequest.Builder b) throws IOException, InterruptedException {
        // This blocks the calling thread for up to REQUEST_TIMEOUT, after the separate connect
        // timeout.
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    // Retry-After in seconds, clamped to 1..3600; 60 when missing or unparseable.
    private static int retryAfter(HttpResponse<String> res) {
        try {
            int v = res.headers()
                    .firstValue("Retry-After")
                    .map(s -> Integer.parseInt(s.trim()))
                    .orElse(60);
            // For example, "120" gives 120, "0" gives 1 and "7200" gives 3600. The HTTP-date form
            // fails parseInt and gives 60.
            return Math.max(1, Math.min(v, 3600));
        } catch (NumberFormatException e) {
            return 60;
        }
    }

    private static String truncate(String s, int max) {
        // Null becomes "", so error messages never contain "null". Length counts UTF-16 chars.
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, max);
    }

    public static final class InvalidTokenException extends IOException {
        public InvalidTokenException() {
            super("API token was rejected (401)");
        }
    }

    public static final class InsufficientScopeException extends IOException {
        public InsufficientScopeException() {
            super("API token lacks the required scope (403 INSUFFICIENT_SCOPE)");
        }
    }

    /**
     * All four exceptions extend IOException, so a catch for one of them must come before a
     * general IOException catch.
     */
    public static final class RateLimitedException extends IOException {
        public final int retryAfterSeconds;

        public RateLimitedException(int retryAfterSeconds) {
            super("Rate limited, retry after " + retryAfterSeconds + "s");
            this.retryAfterSeconds = retryAfterSeconds;
        }
    }

    // 426: the plugin version is below the server's minimum supported version.
    public static final class PluginUnsupportedException extends IOException {
        public final String minimumSupportedVersion;

        public PluginUnsupportedException(String minimumSupportedVersion) {
            super("Plugin version unsupported by server (426), minimum " + minimumSupportedVersion);
            // This is null when the 426 body lacks the field or is not JSON, and the message then
            // reads "minimum null".
            this.minimumSupportedVersion = minimumSupportedVersion;
        }
    }
}
