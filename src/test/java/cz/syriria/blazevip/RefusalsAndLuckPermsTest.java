/*
 * Each test runs the plugin through Harness, either against a FakeApi that returns fixed status
 * codes per endpoint or against the Harness's own API seeded with deliveries. It then checks
 * console lines, ack bodies and request counts. stop closes whichever of the two a test got as far
 * as creating, so a test that fails early leaves no server running.
 */
package cz.syriria.blazevip;

import static cz.syriria.blazevip.Harness.delivery;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.UUID;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** API refusals the stand-in never gives, through a fixed-answer API; and LuckPerms group actions. */
class RefusalsAndLuckPermsTest {

    @TempDir
    Path dir;
    Harness h;
    FakeApi fake;

    @AfterEach
    void stop() {
        if (h != null) h.close();
        if (fake != null) fake.close();
    }

    private void startAgainst(FakeApi api) throws Exception {
        fake = api;
        h = new Harness(dir, "{}");
        // The Harness gets '{}' as its data, and config is given both the Harness API's port and
        // the fake's URL.
        h.config("http://localhost:" + h.api.port(), api.url()).start();
    }

    @Test
    void insufficientScopeStopsSync() throws Exception {
        startAgainst(new FakeApi().answer("deliveries/claim", 403, null, "{'code': 'INSUFFICIENT_SCOPE'}"));
        h.console("blazevip sync");
        // A 403 with INSUFFICIENT_SCOPE halts delivery until a reload, and the second message
        // tells the admin so.
        h.await("API token nemá oprávnění k doručování (INSUFFICIENT_SCOPE).");
        h.await("Doručování zastaveno. Po opravě spusť /blazevip reload.");
    }

    @Test
    void rateLimitWaitsRetryAfter() throws Exception {
        startAgainst(new FakeApi().answer("deliveries/claim", 429, "120", "{}"));
        h.console("blazevip sync");
        h.await("Rate limit. Další pokus za 120s.");
        // This sync falls inside the 120-second wait, so one second later the fake must still
        // count only one claim.
        h.console("blazevip sync");
        Thread.sleep(1000);
        assertEquals(1, fake.hits("deliveries/claim"));
    }

    @Test
    void heartbeatResumesDeliveryHaltedBy426() throws Exception {
        startAgainst(new FakeApi()
                .answer("deliveries/claim", 426, null, "{'minimumSupportedVersion': '2.0.0'}")
                .answer("heartbeat", 200, null, "{'latestVersion': '2.1.0', 'minimumSupportedVersion': '1.0.0', 'unsupported': false}"));
        // The claim gets 426 with minimum 2.0.0, above the plugin's 1.0.0. The heartbeat then
        // reports unsupported false, which must lift the halt so that a second claim arrives.
        h.console("blazevip sync");
        h.await("Tato verze pluginu (1.0.0) už není podporována (minimum 2.0.0).");
        h.await("Server tuto verzi pluginu opět podporuje — obnovuji doručování.");
        Harness.waitFor(() -> fake.hits("deliveries/claim") >= 2, "delivery resumed");
    }

    @Test
    void luckPermsGroupActions() throws Exception {
        // Truncated to whole seconds so the Instant prints with no fraction and matches the log
        // lines expected below.
        Instant month = Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS);
        String grant = "{'playerName': 'Steve', 'commands': [], 'actions': [{'type': 'LUCKPERMS_GROUP_ADD', 'group': '%s', 'expiresAt': '%s'}]}";
        // week ends 23 days before month, so once month is granted it cannot shorten vip. mvp
        // names a group that does not exist and carries a command, and ghost names a player
        // LuckPerms has never seen.
        h = new Harness(dir, "{'deliveries': ["
                + delivery("month", "GRANT_VIP", grant.formatted("vip", month)) + ","
                + delivery("week", "GRANT_VIP", grant.formatted("vip", month.minus(23, ChronoUnit.DAYS))) + ","
                + delivery("mvp", "GRANT_VIP", grant.formatted("mvp", month).replace("[]", "['give {player} diamond 1']")) + ","
                + delivery("ghost", "GRANT_VIP", grant.formatted("vip", month).replace("Steve", "Ghost")) + ","
                + delivery("revoke", "REVOKE_VIP", "{'playerName': 'Steve', 'actions': [{'type': 'LUCKPERMS_GROUP_REMOVE', 'group': 'vip'}]}")
                + "]}").config();
        try (ProcessedDeliveryStore s = ProcessedDeliveryStore.open(h.data.resolve("deliveries.db"))) {
            s.markInProgress("month", "GRANT_VIP", 1);   // actions only: idempotent, so it runs again
        }
        // start is given only the group vip, and the mvp failure below depends on that.
        h.start("vip");
        // Steve's offline-mode UUID, derived from 'OfflinePlayer:' plus the name, is the id
        // LuckPerms logs.
        UUID steve = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8));
        h.console("as Steve vip", "blazevip sync");
        assertTrue(h.ack("month", 1).get("success").getAsBoolean());
        h.await("[LuckPerms] saved " + steve + ": [vip until " + month + "]");
        assertTrue(h.ack("week", 1).get("success").getAsBoolean());
        h.await("group 'vip' unchanged (existing membership lasts until " + month + ")");
        JsonObject mvp = h.ack("mvp", 1);
        assertEquals("LuckPerms action failed: LuckPerms group 'mvp' does not exist", mvp.get("error").getAsString());
        // The failed group action stops the mvp delivery before its give command, so no console
        // command ran.
        assertFalse(h.printed("CONSOLE ran"));
        assertEquals("LuckPerms action failed: player 'Ghost' is unknown to LuckPerms (never joined this server)",
                h.ack("ghost", 1).get("error").getAsString());
        assertTrue(h.ack("revoke", 1).get("success").getAsBoolean());
        h.await("[LuckPerms] saved " + steve + ": []");
        h.console("blazevip status");
        h.await("LuckPerms (nativní akce): ano");
        // The heartbeat body must list the luckperms capability.
        assertTrue(h.request("heartbeat", 1).get("capabilities").toString().contains("\"luckperms\""));
    }
}
