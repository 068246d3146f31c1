/*
 * Runs ProcessedDeliveryStore on SQLite files in a JUnit temporary folder. A delivery id moves
 * from in-progress to done or is cleared, purge drops acked rows and very old unacked rows, and a
 * table with no status column can still be read. Each test opens its own store in
 * try-with-resources, so the file is closed before JUnit deletes the folder.
 */
package cz.syriria.blazevip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessedDeliveryStoreTest {

    @TempDir
    Path dir;

    @Test
    void lifecycleFromInProgressToDone() throws Exception {
        // The folder 'a' does not exist yet, so the test also expects open to create missing
        // parent folders.
        try (ProcessedDeliveryStore s = ProcessedDeliveryStore.open(dir.resolve("a/deliveries.db"))) {
            assertTrue(s.markInProgress("late", "GRANT_VIP", 300));
            assertTrue(s.markInProgress("early", "GRANT_VIP", 100));
            // A repeat markInProgress returns false and keeps the first time, 100. The next line
            // still lists early before late at 300, and a time of 400 would reverse that.
            assertFalse(s.markInProgress("early", "GRANT_VIP", 400));
            assertEquals(List.of("early", "late"), s.inProgressIds(20));
            // inProgressIds orders rows by the recorded time, not by insertion, and its argument
            // caps how many come back.
            assertEquals(List.of("early"), s.inProgressIds(1));
            assertNull(s.processedAt("early"));

            assertTrue(s.markProcessed("early", "GRANT_VIP", 500));
            assertEquals(ProcessedDeliveryStore.Status.DONE, s.status("early"));
            assertEquals(500L, s.processedAt("early"));
            // A DONE row is final: another markProcessed returns false and processedAt stays 500.
            assertFalse(s.markProcessed("early", "RESOLVED", 900));
            assertEquals(500L, s.processedAt("early"));
            // clearInProgress only touches in-progress rows, so it returns false for the DONE one.
            assertFalse(s.clearInProgress("early"));

            assertTrue(s.clearInProgress("late"));
            assertNull(s.status("late"));
            assertEquals(1, s.unackedCount());
            s.markAcked("early", "PROCESSED");
            assertEquals(0, s.unackedCount());
        }
    }

    @Test
    void purgeKeepsUnackedRowsForNinetyDays() throws Exception {
        long day = 24L * 60 * 60 * 1000;
        long now = 200 * day;
        try (ProcessedDeliveryStore s = ProcessedDeliveryStore.open(dir.resolve("deliveries.db"))) {
            s.markProcessed("acked-old", "T", now - 10 * day);
            s.markAcked("acked-old", "PROCESSED");
            s.markProcessed("acked-new", "T", now - 5 * day);
            s.markAcked("acked-new", "PROCESSED");
            s.markProcessed("unacked-old", "T", now - 10 * day);
            s.markProcessed("unacked-ancient", "T", now - 91 * day);
            // With now at day 200 and a seven-day limit, acked-old (10 days) is dropped. acked-new
            // (5 days) and unacked-old (10 days, inside the 90-day hold) stay, and unacked-ancient
            // (91 days) is dropped, so 2 rows are removed and 2 are left.
            assertEquals(2, s.purge(now, 7));
            assertNull(s.status("acked-old"));
            assertNull(s.status("unacked-ancient"));
            assertEquals(2, s.size());
        }
    }

    @Test
    void anOldTableGainsTheStatusColumn() throws Exception {
        Path file = dir.resolve("old.db");
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file);
             Statement st = c.createStatement()) {
            // Builds the table by hand with every column except status, plus one row that has
            // processed_at set.
            st.execute("CREATE TABLE processed_deliveries (delivery_id TEXT PRIMARY KEY, type TEXT, "
                    + "processed_at INTEGER, acked INTEGER DEFAULT 0, ack_status TEXT)");
            st.execute("INSERT INTO processed_deliveries (delivery_id, type, processed_at) VALUES ('d1', 'GRANT_VIP', 5)");
        }
        try (ProcessedDeliveryStore s = ProcessedDeliveryStore.open(file)) {
            // The test expects open to add the missing column and read the existing row as DONE.
            assertEquals(ProcessedDeliveryStore.Status.DONE, s.status("d1"));
            assertTrue(s.contains("d1"));
        }
    }
}
