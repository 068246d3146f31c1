/*
 * Checks that CommandAuditLog writes one tab-separated line per record, with control and
 * line-separator characters flattened, and that a log over its size limit is rotated to
 * commands.log.1 before the next line is written.
 */
package cz.syriria.blazevip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandAuditLogTest {

    @TempDir
    Path dir;

    @Test
    void writesOneCleanLineACommandAndRotates() throws Exception {
        CommandAuditLog log = new CommandAuditLog(dir.toFile(), Logger.getAnonymousLogger());
        log.record("d\t1", null, "GRANT_VIP", "OK", "say a\r\nb\u2028c");
        List<String> lines = Files.readAllLines(dir.resolve("commands.log"));
        assertEquals(1, lines.size());
        assertTrue(lines.get(0).endsWith("\tdelivery=d 1\torder=-\ttype=GRANT_VIP\tresult=OK\tcmd=say a  b c"));

        // A file one byte over 5 MiB forces rotation: the old file moves whole to commands.log.1
        // and the new line starts a fresh commands.log.
        Files.write(dir.resolve("commands.log"), new byte[5 * 1024 * 1024 + 1]);
        log.record("d2", "7", "TEST", "OK", "say hi");
        assertEquals(5 * 1024 * 1024 + 1, Files.size(dir.resolve("commands.log.1")));
        assertEquals(1, Files.readAllLines(dir.resolve("commands.log")).size());
    }
}
