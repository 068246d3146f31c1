/*
 * Runs BlazeVip end to end. Each test builds a Harness in a temporary directory, fills the API
 * data with waiting deliveries, VIPs or codes, and starts the plugin. It then drives the plugin
 * with console lines such as blazevip sync or "as <player> redeem", and waits on API requests,
 * acks, printed lines or the deliveries.db store. Tests that seed the store open and close it
 * before start. The Harness field is closed after each test, and tests that build several close
 * the earlier ones themselves.
 */
package cz.syriria.blazevip;

import static cz.syriria.blazevip.Harness.delivery;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of BlazeVip, run as the stand-in server loads it, against the shop API stand-in. */
class JobsTest {

    @TempDir
    Path dir;
    /**
     * Set by each test so that stop closes whichever Harness was built last.
     */
    Harness h;

    @AfterEach
    void stop() {
        if (h != null) h.close();
    }

    private ProcessedDeliveryStore store() throws Exception {
        // Opens the same deliveries.db the plugin uses. Every use sits in try-with-resources, so
        // it is never held open across plugin work.
        return ProcessedDeliveryStore.open(h.data.resolve("deliveries.db"));
    }

    @Test
    void startsOnlyWhenConfiguredAndStops() throws Exception {
        // No config.yml is written, so the plugin prints the invalid-configuration line and
        // disables itself.
        h = new Harness(dir.resolve("shipped"), "{}").start();
        h.await("Konfigurace je neplatná. Plugin se vypíná.");
        assertFalse(h.server.getPlugin("BlazeVip").isEnabled());
        h.close();

        h = new Harness(dir.resolve("http"), "{}");
        // The local API URL is plain http and is accepted, while another host over http makes the
        // plugin refuse a non-https api.url and disable itself.
        h.config("http://localhost:" + h.api.port(), "http://shop.example.com").start();
        h.await("api.url musí používat https://");
        assertFalse(h.server.getPlugin("BlazeVip").isEnabled());
        h.close();

        h = new Harness(dir.resolve("good"), "{}").config().start();
        assertTrue(h.server.getPlugin("BlazeVip").isEnabled());
        // The store file exists as soon as the plugin is enabled.
        assertTrue(Files.exists(h.data.resolve("deliveries.db")));
        h.console("blazevip status");
        // status reports the plugin version, no LuckPerms, and an empty store.
        h.await("Verze pluginu: 1.0.0");
        h.await("LuckPerms (nativní akce): ne");
        h.await("Lokální úložiště: OK, záznamů 0, nepotvrzených 0");
        // Stopping the server disables the plugin, which prints its shutdown line.
        h.console("stop");
        h.await("BlazeVip vypnut.");
        assertFalse(h.server.getPlugin("BlazeVip").isEnabled());
    }

    @Test
    void syncClaimsAtOnce() throws Exception {
        h = new Harness(dir, "{}").config().start();
        // The 4 s bound stays below the poll loop's first run, so the claim can only have come
        // from the sync command.
        long started = System.currentTimeMillis();
        h.console("blazevip sync");
        h.request("deliveries/claim", 1);
        // The poll loop's own first sync comes after 5 s.
        assertTrue(System.currentTimeMillis() - started < 4000);
    }

    @Test
    void deliversAPackage() throws Exception {
        // One GRANT_VIP delivery with two commands, with debug switched on in the config.
        h = new Harness(dir, "{'deliveries': [" + delivery("d1", "GRANT_VIP",
                "{'playerName': 'Steve', 'packageName': 'VIP', 'commands': ['give {player} diamond 3', 'say {player} je VIP']}")
                + "]}").config("debug: false", "debug: true").start();
        h.console("as Steve vip", "blazevip sync");
        JsonObject ack = h.ack("d1", 1);
        assertTrue(ack.get("success").getAsBoolean());
        // The ack lists each command after the placeholder is filled in, in payload order, each
        // with ok true.
        assertEquals("[{'command':'give Steve diamond 3','ok':true},{'command':'say Steve je VIP','ok':true}]"
                .replace('\'', '"'), ack.get("executed").toString());
        List<String> out = h.server.output();
        // The commands run on the console in payload order.
        assertTrue(out.indexOf("[Server] CONSOLE ran /give Steve diamond 3") < out.indexOf("[Server] CONSOLE ran /say Steve je VIP"));
        h.await("[to Steve] [VIP] Děkujeme, Steve! Balíček VIP byl doručen.");
        List<String> log = Files.readAllLines(h.data.resolve("commands.log"));
        // commands.log gets one line per command run.
        assertEquals(2, log.size());
        assertTrue(log.get(0).endsWith("\tdelivery=d1\torder=o-d1\ttype=GRANT_VIP\tresult=OK\tcmd=give Steve diamond 3"));
        h.await("ACK o-d1 (d1) (ok) → PROCESSED");
        try (ProcessedDeliveryStore s = store()) {
            // After the ack the store holds the delivery as DONE and acked.
            assertEquals(ProcessedDeliveryStore.Status.DONE, s.status("d1"));
            assertTrue(s.isAcked("d1"));
        }
    }

    @Test
    void refusesUnsafeOrUnknownDeliveries() throws Exception {
        // Three deliveries, each refused for a different reason: an op command after a harmless
        // one, an unknown type, and a LuckPerms action with no LuckPerms installed.
        h = new Harness(dir, "{'deliveries': ["
                + delivery("op", "GRANT_VIP", "{'playerName': 'Steve', 'commands': ['give {player} diamond 1', 'op {player}']}") + ","
                + delivery("gift", "GIFT", "{'playerName': 'Steve', 'commands': ['give {player} diamond 1']}") + ","
                + delivery("lp", "GRANT_VIP", "{'playerName': 'Steve', 'commands': ['give {player} diamond 1'],"
                + " 'actions': [{'type': 'LUCKPERMS_GROUP_ADD', 'group': 'vip', 'expiresAt': null}]}")
                + "]}").config().start();
        h.console("blazevip sync");
        JsonObject op = h.ack("op", 1);
        assertFalse(op.get("success").getAsBoolean());
        // Validation refuses the whole delivery, so even the harmless first command does not run.
        assertEquals("Command #2 rejected: blocked by console policy: 'op' is a critical command", op.get("error").getAsString());
        assertEquals("Unsupported delivery type 'GIFT'", h.ack("gift", 1).get("error").getAsString());
        assertEquals(BlazeVipPlugin.LUCKPERMS_MISSING_ERROR, h.ack("lp", 1).get("error").getAsString());
        // No command from any of the three ran.
        assertFalse(h.printed("CONSOLE ran"));
        List<String> log = Files.readAllLines(h.data.resolve("commands.log"));
        // Only the policy refusal reaches commands.log, as a BLOCKED line carrying the refusal
        // text. The other two refusals write no line.
        assertEquals(1, log.size());
        assertTrue(log.get(0).contains("\tdelivery=op\torder=o-op\ttype=GRANT_VIP\tresult=BLOCKED\tcmd=Command #2"));
    }

    /**
     * Before start, seeds the store with done as processed at 1000 ms and crash as in progress at
     * 2000 ms, while both deliveries still wait at the API.
     */
    private Harness crashed(String... config) throws Exception {
        h = new Harness(dir, "{'deliveries': ["
                + delivery("done", "GRANT_VIP", "{'playerName': 'Steve', 'commands': ['give {player} diamond 1']}") + ","
                + delivery("crash", "GRANT_VIP", "{'playerName': 'Steve', 'commands': ['give {player} gold_ingot 1']}")
                + "]}").config(config);
        try (ProcessedDeliveryStore s = store()) {
            // Times are epoch milliseconds, so 1000 becomes the executedAt one second after the
            // epoch that is checked below.
            s.markProcessed("done", "GRANT_VIP", 1_000);
            s.markInProgress("crash", "GRANT_VIP", 2_000);
        }
        return h.start();
    }

    @Test
    void neverRunsADeliveryTwice() throws Exception {
        crashed();
        h.console("blazevip sync");
        // done was processed but never acked, so it is acked as already processed and its command
        // does not run again.
        JsonObject done = h.ack("done", 1);
        assertTrue(done.get("success").getAsBoolean());
        assertTrue(done.get("alreadyProcessed").getAsBoolean());
        assertEquals("1970-01-01T00:00:01Z", done.get("executedAt").getAsString());
        // By default an in-progress row is acked as failed with the crash-suspect error, and none
        // of its commands run.
        JsonObject crash = h.ack("crash", 1);
        assertFalse(crash.get("success").getAsBoolean());
        assertEquals(BlazeVipPlugin.CRASH_SUSPECT_ERROR, crash.get("error").getAsString());
        assertFalse(h.printed("CONSOLE ran"));
    }

    @Test
    void rerunsACrashedDeliveryWhenConfigured() throws Exception {
        // With rerun-after-crash on, the in-progress delivery is run again and acked as success.
        crashed("rerun-after-crash: false", "rerun-after-crash: true");
        h.console("blazevip sync");
        assertTrue(h.ack("crash", 1).get("success").getAsBoolean());
        assertTrue(h.printed("CONSOLE ran /give Steve gold_ingot 1"));
    }

    @Test
    void resolvesCrashedDeliveries() throws Exception {
        crashed();
        // resolve without arguments lists the in-progress deliveries. Given an id but no choice,
        // it prints the usage line.
        h.console("blazevip resolve");
        h.await(" - crash");
        h.console("blazevip resolve crash");
        h.await("Použití: /blazevip resolve [<deliveryId> <done|rerun>]");
        // rerun frees the row, so the next sync runs the commands.
        h.console("blazevip resolve crash rerun");
        h.await("Uvolněno. Při dalším vydání se příkazy spustí znovu.");
        h.console("blazevip sync");
        assertTrue(h.ack("crash", 1).get("success").getAsBoolean());
        assertTrue(h.printed("CONSOLE ran /give Steve gold_ingot 1"));
    }

    @Test
    void resolveDoneOnlyAcknowledges() throws Exception {
        crashed();
        // done marks the row processed, so the next sync only acks it as already processed.
        h.console("blazevip resolve crash done");
        h.await("Označeno jako provedené. Při dalším vydání se jen potvrdí.");
        h.console("blazevip sync");
        assertTrue(h.ack("crash", 1).get("alreadyProcessed").getAsBoolean());
        assertFalse(h.printed("CONSOLE ran"));
    }

    @Test
    void failingCommandStopsTheDelivery() throws Exception {
        // The second command is unknown to the server, so the third must never run.
        String bad = "{'deliveries': [" + delivery("bad", "GRANT_VIP",
                "{'playerName': 'Steve', 'commands': ['give {player} diamond 1', 'frobnicate {player}', 'say hi']}") + "]}";
        h = new Harness(dir.resolve("strict"), bad).config().start();
        h.console("blazevip sync");
        JsonObject ack = h.ack("bad", 1);
        assertFalse(ack.get("success").getAsBoolean());
        // The ack names the unknown root and lists the commands tried, ending with the one that
        // failed.
        assertEquals("Command not handled: frobnicate", ack.get("error").getAsString());
        assertEquals("[{'command':'give Steve diamond 1','ok':true},{'command':'frobnicate Steve','ok':false,'error':'not handled'}]"
                .replace('\'', '"'), ack.get("executed").toString());
        assertFalse(h.printed("CONSOLE ran /say hi"));
        try (ProcessedDeliveryStore s = store()) {
            // A failed delivery leaves no row in the store.
            assertNull(s.status("bad"));
        }
        h.close();

        // With ack-on-command-error on, the delivery is acked as success, and all three commands
        // are tried and listed, including the one after the failure.
        h = new Harness(dir.resolve("lenient"), bad).config("ack-on-command-error: false", "ack-on-command-error: true").start();
        h.console("blazevip sync");
        ack = h.ack("bad", 1);
        assertTrue(ack.get("success").getAsBoolean());
        assertEquals(3, ack.getAsJsonArray("executed").size());
    }

    @Test
    void heartbeatReportsAndReadsVersions() throws Exception {
        h = new Harness(dir, "{}").config().start();
        // The first heartbeat is sent after start without any console command.
        JsonObject beat = h.request("heartbeat", 1);
        assertEquals("1.0.0", beat.get("pluginVersion").getAsString());
        assertEquals("1.21.4", beat.get("minecraftVersion").getAsString());
        assertTrue(beat.get("capabilities").toString().contains("\"local-dedupe\""));
        // The plugin's own commands are reported in lower case and sorted.
        assertEquals("[\"blazevip\",\"redeem\",\"vip\"]", beat.get("commands").toString());
        // The pause lets the heartbeat answer be stored before status reads it.
        Thread.sleep(500);
        h.console("blazevip status");
        h.await("Nejnovější / minimální verze: 1.1.0 / 1.0.0");
        // Plugin version 1.0.0 is below the latest, 1.1.0, so status reports the plugin as
        // outdated.
        h.await("Zastaralá verze: ano");
        assertTrue(h.server.output().stream().anyMatch(l -> l.contains("Poslední heartbeat:") && l.endsWith("(OK)")));
    }

    @Test
    void wrongTokenStopsTheLoops() throws Exception {
        h = new Harness(dir, "{}");
        // A wrong token and a 1 s interval: if the poll loop kept running, more than one claim
        // would arrive during the 2.5 s sleep.
        h.config(Harness.TOKEN, "blz_wrong", "interval-seconds: 30", "interval-seconds: 1").start();
        h.await("API token byl odmítnut. Zkontroluj api.token v config.yml.");
        h.await("Heartbeat zastaven.");
        Thread.sleep(2500);
        // Exactly one claim arrives, so the refused token stopped the poll loop as well as the
        // heartbeat.
        assertEquals(1, h.api.received("deliveries/claim").size());
    }

    @Test
    void unsupportedVersionHaltsDelivery() throws Exception {
        // A minimum version of 9.0.0 is above the plugin's 1.0.0, so the claim answer pauses
        // delivery.
        h = new Harness(dir, "{'minimumSupportedVersion': '9.0.0', 'deliveries': ["
                + delivery("d1", "TEST", "{'commands': ['say test']}") + "]}").config().start();
        h.console("blazevip sync");
        h.await("Aktualizuj plugin BlazeVip! Doručování je pozastaveno.");
        h.console("blazevip status");
        h.await("(pozastaveno — nepodporovaná verze)");
        h.await("Nejnovější / minimální verze: — / 9.0.0");
        // The waiting TEST delivery is never acked.
        assertTrue(h.api.received("deliveries/ack").isEmpty());
    }

    @Test
    void vipShowsTheCachedExport() throws Exception {
        // Builds 501 VIPs named P0x to P500x with no expiry, then appends the default VIP that has
        // one.
        StringBuilder vips = new StringBuilder("[");
        for (int i = 0; i <= 500; i++) {
            vips.append(i == 0 ? "" : ",").append("{'player': 'P").append(i).append("x', 'packageName': 'Gold'}");
        }
        h = new Harness(dir, "{'vips': " + vips + ",{'player': 'Alex', 'packageName': 'VIP', 'expiresAt': '2027-06-30T10:00:00Z'}]}")
                .config().start();
        // Waits for two requests at vips, then pauses so the cached export is in place before the
        // commands ask for it.
        h.request("vips", 2);
        Thread.sleep(300);
        // A player sees their own VIP, P7x lacks the right to check someone else, an unknown
        // player has none, the console checks the last row, and a name containing ! is refused.
        h.console("as Alex vip", "as P7x vip check Alex", "as Nobody vip", "vip check P500x", "vip check a!b");
        h.await("[to Alex] [VIP] Aktivní VIP: VIP, platí do 30. 6. 2027");
        h.await("[to P7x] [VIP] Na tohle nemáš oprávnění.");
        h.await("[to Nobody] [VIP] Žádné aktivní VIP.");
        // P500x, the last of the 501 rows, is found with no expiry, so the whole export was
        // cached.
        h.await("[VIP] Aktivní VIP: Gold, platí do nikdy.");
        h.await("[VIP] Neplatné jméno hráče.");
    }

    @Test
    void redeemSendsTheCodeAndDelivers() throws Exception {
        h = new Harness(dir, "{}").config().start();
        // The spaced lower-case code is joined, normalised and sent. abc is refused as malformed,
        // and the third try falls inside the 5 s cooldown, so only one redeem request reaches the
        // API.
        h.console("as Steve redeem abcd efgh jklm", "as Steve redeem abc", "as Steve redeem ABCD-EFGH-JKLM");
        h.await("[to Steve] [VIP] Neplatný kód. Vypadá jako XXXX-XXXX-XXXX.");
        h.await("[to Steve] [VIP] Počkej ještě 5 s, než zkusíš další kód.");
        JsonObject sent = h.request("redeem", 1);
        // The request body holds only the normalised code, the player name and MC_NAME as the
        // identifier type.
        assertEquals("{'code':'ABCD-EFGH-JKLM','playerName':'Steve','identifierType':'MC_NAME'}".replace('\'', '"'), sent.toString());
        h.await("[to Steve] [VIP] Kód uplatněn: VIP.");
        // The code's command from the API data runs with the player filled in.
        h.await("CONSOLE ran /give Steve emerald 5");
        assertEquals(1, h.api.received("redeem").size());
    }

    @Test
    void reloadRereadsTheConfigAndRestartsTheLoops() throws Exception {
        h = new Harness(dir, "{}");
        // With the wrong token, sync stops and advises a reload.
        h.config(Harness.TOKEN, "blz_wrong").start();
        h.console("blazevip sync");
        h.await("Synchronizace zastavena. Po opravě spusť /blazevip reload.");
        // config rebuilds from the shipped file, so this version has the right token again, a 1 s
        // interval and a new prefix. The reply printed with the new prefix shows that reload
        // reread the file.
        h.config("interval-seconds: 30", "interval-seconds: 1", "[VIP]", "[Obchod]");
        h.console("blazevip reload");
        h.await("[Obchod] Konfigurace načtena.");
        // Three claims show the poll loop running again at the new interval.
        h.request("deliveries/claim", 3);
        // Putting the shipped token back makes the next reload fail validation.
        h.config("interval-seconds: 30", "interval-seconds: 1", Harness.TOKEN, "blz_CHANGE_ME");
        h.console("blazevip reload");
        h.await("Konfigurace je neplatná — viz konzole.");
    }

    @Test
    void retentionPurgesOldAckedRows() throws Exception {
        // Sets retention to 7 days, against rows that are 10 days old.
        h = new Harness(dir, "{}").config("retention-days: 30", "retention-days: 7");
        // Ten days in milliseconds, kept in long arithmetic by the 10L.
        long tenDaysAgo = System.currentTimeMillis() - 10L * 24 * 60 * 60 * 1000;
        try (ProcessedDeliveryStore s = store()) {
            // Both rows were processed ten days ago, but only the first is acked.
            s.markProcessed("acked", "GRANT_VIP", tenDaysAgo);
            s.markAcked("acked", "PROCESSED");
            s.markProcessed("unacked", "GRANT_VIP", tenDaysAgo);
        }
        h.start();
        // The pause gives the purge run after start time to finish.
        Thread.sleep(2500);
        try (ProcessedDeliveryStore s = store()) {
            // The old acked row is purged, while the unacked row stays however old it is.
            assertNull(s.status("acked"));
            assertEquals(ProcessedDeliveryStore.Status.DONE, s.status("unacked"));
        }
    }
}
