package cz.syriria.blazevip;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Persistent dedup store: SQLite table keyed by delivery id, recording which deliveries are in
 * progress, which are done, and whether they were acknowledged.
 */
public final class ProcessedDeliveryStore implements AutoCloseable {

    /**
     * Floor for unacked retention: purge never deletes an unacked row younger than this many days,
     * whatever retentionDays is passed.
     */
    public static final int UNACKED_MIN_RETENTION_DAYS = 90;

    /**
     * Lifecycle of a delivery.
     *
     * <p>{@code IN_PROGRESS} is recorded by {@link #markInProgress(String, String, long)};
     * {@link #markProcessed(String, String, long)} flips it to {@code DONE}. Deliveries still
     * in progress can be listed with {@link #inProgressIds(int)}.
     */
    public enum Status { IN_PROGRESS, DONE }

    private final Connection conn;
    /**
     * Every use of the single shared connection is serialized on this lock, because a JDBC
     * Connection is not guaranteed to be thread-safe.
     */
    private final Object lock = new Object();

    private ProcessedDeliveryStore(Connection conn) {
        this.conn = conn;
    }

    /** Opens (or creates) the SQLite store, configured for durability. */
    public static ProcessedDeliveryStore open(Path file) throws SQLException {
        try {
            // Loading the driver explicitly turns a missing SQLite jar into a clear message here,
            // rather than a generic "no suitable driver" error from DriverManager.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new SQLException("SQLite JDBC driver (org.sqlite.JDBC) not found", e);
        }
        try {
            Path parent = file.toAbsolutePath().getParent();
            // getParent() is null only for a filesystem root, where there is nothing to create.
            if (parent != null) Files.createDirectories(parent);
        } catch (Exception e) {
            throw new SQLException("Cannot create directory for " + file, e);
        }
        Connection c = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());
        try {
            try (Statement st = c.createStatement()) {
                // FULL fsyncs at commit points for durability.
                st.execute("PRAGMA journal_mode=WAL");
                st.execute("PRAGMA synchronous=FULL");
                // Waits up to 5 s on a locked database instead of failing at once with
                // SQLITE_BUSY.
                st.execute("PRAGMA busy_timeout=5000");
                st.execute("CREATE TABLE IF NOT EXISTS processed_deliveries (" +
                        "delivery_id TEXT PRIMARY KEY, type TEXT, processed_at INTEGER, " +
                        "acked INTEGER DEFAULT 0, ack_status TEXT, status TEXT NOT NULL DEFAULT 'DONE')");
                // Must run after CREATE TABLE: a fresh table already has the status column and
                // this is a no-op, while an older table gains it.
                migrate(c);
                try (ResultSet rs = st.executeQuery("PRAGMA quick_check")) {
                    String res = rs.next() ? rs.getString(1) : "no result";
                    // A missing result row counts as a failure too; the catch below then closes
                    // the connection.
                    if (!"ok".equalsIgnoreCase(res)) {
                        throw new SQLException("SQLite integrity check failed: " + res);
                    }
                }
            }
            // Each statement commits on its own, so with synchronous=FULL a mark is durable once
            // the call returns.
            c.setAutoCommit(true);
            return new ProcessedDeliveryStore(c);
        } catch (SQLException e) {
            // A failure while closing is dropped so the original SQLException is the one
            // propagated.
            try { c.close(); } catch (SQLException ignored) { }
            throw e;
        }
    }

    /** Adds columns introduced after the first schema version to existing databases. */
    private static void migrate(Connection c) throws SQLException {
        boolean hasStatus = false;
        try (Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("PRAGMA table_info(processed_deliveries)")) {
            while (rs.next()) if ("status".equalsIgnoreCase(rs.getString("name"))) hasStatus = true;
        }
        if (!hasStatus) {
            // Existing rows predate the IN_PROGRESS lifecycle and are treated as DONE.
            try (Statement st = c.createStatement()) {
                st.execute("ALTER TABLE processed_deliveries ADD COLUMN status TEXT NOT NULL DEFAULT 'DONE'");
            }
        }
    }

    /** Returns true if this delivery has been recorded as DONE. */
    public boolean contains(String deliveryId) throws SQLException {
        // False for rows that are only IN_PROGRESS.
        return processedAt(deliveryId) != null;
    }

    /** Current lifecycle status of a delivery, or {@code null} if it was never seen. */
    public Status status(String deliveryId) throws SQLException {
        synchronized (lock) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT status FROM processed_deliveries WHERE delivery_id = ?")) {
                ps.setString(1, deliveryId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return null;
                    // Any stored text other than IN_PROGRESS maps to DONE.
                    return "IN_PROGRESS".equals(rs.getString(1)) ? Status.IN_PROGRESS : Status.DONE;
                }
            }
        }
    }

    /**
     * Records a delivery as IN_PROGRESS. Returns true when this is the first time the delivery
     * was seen.
     */
    public boolean markInProgress(String deliveryId, String type, long startedAtMillis) throws SQLException {
        synchronized (lock) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT OR IGNORE INTO processed_deliveries (delivery_id, type, processed_at, acked, status) "
                            + "VALUES (?, ?, ?, 0, 'IN_PROGRESS')")) {
                ps.setString(1, deliveryId);
                ps.setString(2, type);
                ps.setLong(3, startedAtMillis);
                return ps.executeUpdate() > 0;
            }
        }
    }

    /**
     * Removes a delivery's row only while it is still IN_PROGRESS. Returns true if a row was
     * deleted.
     */
    public boolean clearInProgress(String deliveryId) throws SQLException {
        synchronized (lock) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "DELETE FROM processed_deliveries WHERE delivery_id = ? AND status = 'IN_PROGRESS'")) {
                ps.setString(1, deliveryId);
                return ps.executeUpdate() > 0;
            }
        }
    }

    /** Ids of deliveries still marked IN_PROGRESS, oldest first, at most {@code limit} of them. */
    public List<String> inProgressIds(int limit) throws SQLException {
        synchronized (lock) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT delivery_id FROM processed_deliveries WHERE status = 'IN_PROGRESS' "
                            + "ORDER BY processed_at LIMIT ?")) {
                // SQLite treats a negative LIMIT as no limit.
                ps.setInt(1, limit);
                List<String> out = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) out.add(rs.getString(1));
                }
                return out;
            }
        }
    }

    /** Returns the epoch-millis processed time if this delivery is recorded as DONE, otherwise null. */
    public Long processedAt(String deliveryId) throws SQLException {
        synchronized (lock) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT processed_at FROM processed_deliveries WHERE delivery_id = ? AND status = 'DONE'")) {
                ps.setString(1, deliveryId);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getLong(1) : null;
                }
            }
        }
    }

    /**
     * Records a delivery as DONE: inserts a new row, or flips an existing IN_PROGRESS row to DONE.
     * Returns false when a row already exists that is not IN_PROGRESS.
     */
    public boolean markProcessed(String deliveryId, String type, long processedAtMillis) throws SQLException {
        synchronized (lock) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO processed_deliveries (delivery_id, type, processed_at, acked, status) "
                            + "VALUES (?, ?, ?, 0, 'DONE') "
                            + "ON CONFLICT(delivery_id) DO UPDATE SET status = 'DONE', processed_at = excluded.processed_at "
                            + "WHERE processed_deliveries.status = 'IN_PROGRESS'")) {
                ps.setString(1, deliveryId);
                ps.setString(2, type);
                ps.setLong(3, processedAtMillis);
                return ps.executeUpdate() > 0;
            }
        }
    }

    /** Marks a recorded delivery as acknowledged and stores the given ack status. */
    public void markAcked(String deliveryId, String ackStatus) throws SQLException {
        synchronized (lock) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE processed_deliveries SET acked = 1, ack_status = ? WHERE delivery_id = ?")) {
                ps.setString(1, ackStatus);
                ps.setString(2, deliveryId);
                ps.executeUpdate();
            }
        }
    }

    /** Returns the acked flag for a delivery, or null when no local row exists. */
    public Boolean isAcked(String deliveryId) throws SQLException {
        synchronized (lock) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT acked FROM processed_deliveries WHERE delivery_id = ?")) {
                ps.setString(1, deliveryId);
                try (ResultSet rs = ps.executeQuery()) {
                    // Null means no row exists, which callers can tell apart from a row that is
                    // not yet acked.
                    return rs.next() ? rs.getInt(1) != 0 : null;
                }
            }
        }
    }

    /**
     * Deletes acked entries older than {@code retentionDays} (at least 1) and unacked entries older
     * than the larger of that and {@link #UNACKED_MIN_RETENTION_DAYS}.
     */
    public int purge(long nowMillis, int retentionDays) throws SQLException {
        // Example: retentionDays 7 gives 7 days for acked rows and 90 for unacked ones; 120 gives
        // 120 for both; 0 or a negative value becomes 1.
        int ackedDays = Math.max(1, retentionDays);
        int unackedDays = Math.max(UNACKED_MIN_RETENTION_DAYS, ackedDays);
        long ackedCutoff = nowMillis - TimeUnit.DAYS.toMillis(ackedDays);
        long unackedCutoff = nowMillis - TimeUnit.DAYS.toMillis(unackedDays);
        synchronized (lock) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "DELETE FROM processed_deliveries WHERE (acked = 1 AND processed_at < ?) OR (acked = 0 AND processed_at < ?)")) {
                ps.setLong(1, ackedCutoff);
                ps.setLong(2, unackedCutoff);
                return ps.executeUpdate();
            }
        }
    }

    /** Number of deliveries recorded. */
    public int size() throws SQLException {
        return count("SELECT COUNT(*) FROM processed_deliveries");
    }

    /** Number of recorded deliveries not yet acknowledged. */
    public int unackedCount() throws SQLException {
        return count("SELECT COUNT(*) FROM processed_deliveries WHERE acked = 0");
    }

    /** Number of deliveries whose lifecycle has not reached DONE. */
    public int inProgressCount() throws SQLException {
        return count("SELECT COUNT(*) FROM processed_deliveries WHERE status = 'IN_PROGRESS'");
    }

    private int count(String sql) throws SQLException {
        synchronized (lock) {
            try (Statement st = conn.createStatement();
                 ResultSet rs = st.executeQuery(sql)) {
                // COUNT(*) always returns one row; the 0 is only a fallback.
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            // Taking the lock means the connection is not closed while another thread is inside a
            // statement. Close errors are ignored.
            try { conn.close(); } catch (SQLException ignored) { }
        }
    }
}
