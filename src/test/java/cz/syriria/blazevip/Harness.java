/*
 * Builds a server directory with a plugins/BlazeVip data folder and starts a ShopApiStandIn from a
 * merged JSON data object. config writes the shipped config.yml with its URL and token swapped for
 * the local ones. Tests call the constructor, then config, then start, because start loads the
 * plugin from target/classes and the plugin reads the file config wrote. The wait helpers poll
 * every 50 ms for up to 20 s, checking what the API received or what the server printed. close
 * stops the server before the API.
 */
package cz.syriria.blazevip;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import standin.api.ShopApiStandIn;
import standin.luckperms.LuckPermsStandIn;
import standin.server.StandInServer;

/** BlazeVip as the stand-in server loads it (target/classes, through plugin.yml), against the shop API stand-in. */
final class Harness implements AutoCloseable {

    /**
     * The token the API accepts, which config writes into config.yml. Tests replace it to make the
     * API refuse.
     */
    static final String TOKEN = "blz_test_token";

    final Path dir;
    final Path data;
    final ShopApiStandIn api;
    StandInServer server;

    /** @param apiData keys of the API stand-in's data file over the defaults; ' stands for " */
    Harness(Path dir, String apiData) throws Exception {
        this.dir = dir;
        this.data = dir.resolve("plugins/BlazeVip");
        Files.createDirectories(data);
        // Default data: the token, the latest and minimum versions, the heartbeat interval, one
        // VIP with an expiry and one redeem code with a single command.
        JsonObject d = JsonParser.parseString(("{'token': '" + TOKEN + "', 'latestVersion': '1.1.0',"
                + " 'minimumSupportedVersion': '1.0.0', 'nextHeartbeatSeconds': 60,"
                + " 'vips': [{'player': 'Alex', 'packageName': 'VIP', 'expiresAt': '2027-06-30T10:00:00Z'}],"
                + " 'codes': {'ABCD-EFGH-JKLM': {'packageName': 'VIP', 'commands': ['give {player} emerald 5']}}}")
                .replace('\'', '"')).getAsJsonObject();
        // Top-level keys of apiData replace the defaults whole, so a given vips or codes value is
        // not merged with the default one.
        JsonParser.parseString(apiData.replace('\'', '"')).getAsJsonObject().entrySet()
                .forEach(e -> d.add(e.getKey(), e.getValue()));
        api = new ShopApiStandIn(d, 0, System.out);
    }

    /** A waiting delivery; ' stands for ". */
    static String delivery(String id, String type, String payload) {
        // orderNumber is always o- followed by the id, which JobsTest checks in acks, log lines
        // and commands.log.
        return "{'deliveryId': '" + id + "', 'type': '" + type + "', 'orderNumber': 'o-" + id + "', 'payload': " + payload + "}";
    }

    /** Writes the shipped config.yml pointed at the API stand-in, with each (old, new) pair replaced. */
    Harness config(String... replacements) throws Exception {
        // The shipped URL and token are swapped first and the given pairs after, in order. A pair
        // whose old text is absent leaves the file unchanged.
        String yml = Files.readString(Path.of("target/classes/config.yml"))
                .replace("https://obchod.example", "http://localhost:" + api.port())
                .replace("blz_CHANGE_ME", TOKEN);
        // Arguments come in (old, new) pairs, so their count must be even.
        for (int i = 0; i < replacements.length; i += 2) yml = yml.replace(replacements[i], replacements[i + 1]);
        Files.writeString(data.resolve("config.yml"), yml);
        return this;
    }

    /** Loads and enables the plugin, after the LuckPerms stand-in when groups are given. */
    Harness start(String... luckPermsGroups) throws Exception {
        server = new StandInServer(dir.toFile(), System.out);
        // LuckPermsStandIn is installed before load, so it is already in place when the plugin is
        // loaded and started.
        if (luckPermsGroups.length > 0) LuckPermsStandIn.install(server, List.of(luckPermsGroups));
        server.load(new File("target/classes"));
        server.start();
        return this;
    }

    void console(String... lines) {
        for (String l : lines) server.console(l);
    }

    /** Waits for a printed line containing {@code text}. */
    void await(String text) {
        waitFor(() -> printed(text), "a line with: " + text);
    }

    /** Waits for the n-th request at an API endpoint and returns it. */
    JsonObject request(String endpoint, int n) {
        // n counts from 1. More requests may have arrived by the time the list is read again, but
        // index n - 1 is still the n-th.
        waitFor(() -> api.received(endpoint).size() >= n, n + " requests at " + endpoint);
        return api.received(endpoint).get(n - 1);
    }

    /** Waits for the n-th ack of a delivery and returns it. */
    JsonObject ack(String deliveryId, int n) {
        // Acks are filtered by deliveryId, so n counts only the acks of that delivery.
        waitFor(() -> acks(deliveryId).size() >= n, n + " acks of " + deliveryId);
        return acks(deliveryId).get(n - 1);
    }

    private List<JsonObject> acks(String deliveryId) {
        return api.received("deliveries/ack").stream()
                .filter(a -> a.get("deliveryId").getAsString().equals(deliveryId)).toList();
    }

    static void waitFor(BooleanSupplier done, String what) {
        // Fails the test once the 20 s deadline passes, and never returns with the condition
        // unmet.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test error.
                throw new AssertionError(e);
            }
        }
    }

    boolean printed(String text) {
        // Every line printed so far counts, so text printed before a wait began ends that wait at
        // once.
        return server.output().stream().anyMatch(l -> l.contains(text));
    }

    @Override
    public void close() {
        // server is null when start was never called.
        if (server != null) server.stop();
        api.stop();
    }
}
