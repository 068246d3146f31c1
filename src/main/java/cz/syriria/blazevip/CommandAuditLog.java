package cz.syriria.blazevip;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.logging.Logger;

// Append-only log of dispatched commands. One line per command in <data>/commands.log,
// rotated to commands.log.1 once it exceeds 5 MiB (single generation).
//
// Line format (tab-separated fields): ISO-instant  delivery=..  order=..  type=..  result=..  cmd=..
public final class CommandAuditLog {

    /**
     * This is 5 × 1024 × 1024 = 5,242,880 bytes.
     */
    private static final long MAX_BYTES = 5L * 1024 * 1024;

    private final File file;
    private final Logger logger;

    public CommandAuditLog(File dataFolder, Logger logger) {
        this.file = new File(dataFolder, "commands.log");
        this.logger = logger;
    }

    /** Appends one command line. I/O errors are logged, never thrown. */
    public synchronized void record(String deliveryId, String orderNumber, String type, String result, String command) {
        String line = Instant.now()
                + "\tdelivery=" + clean(deliveryId)
                + "\torder=" + (orderNumber == null ? "-" : clean(orderNumber))
                + "\ttype=" + clean(type)
                + "\tresult=" + clean(result)
                + "\tcmd=" + clean(command)
                + System.lineSeparator();
        try {
            // Size is checked before writing, so the file can exceed the limit by one line.
            // length() is 0 for a missing file, so nothing rotates. An existing commands.log.1 is
            // overwritten.
            if (file.length() > MAX_BYTES) {
                File rotated = new File(file.getParentFile(), "commands.log.1");
                Files.move(
                        file.toPath(),
                        rotated.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // CREATE recreates the file after rotation. If the move fails, the write is skipped
            // and this line is lost.
            try (BufferedWriter w = Files.newBufferedWriter(
                    file.toPath(),
                    StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.APPEND)) {
                w.write(line);
            }
        } catch (IOException e) {
            logger.warning("Nelze zapsat commands.log: " + e.getMessage());
        }
    }

    // Tab is the field separator, so tabs, CR/LF and U+2028/U+2029 are replaced with a space
    // to keep one record on one line.
    static String clean(String s) {
        if (s == null) return "";
        // For example, "op\tx\nban y" becomes "op x ban y".
        return s.replaceAll("[\\t\\r\\n\\u2028\\u2029]", " ");
    }
}
