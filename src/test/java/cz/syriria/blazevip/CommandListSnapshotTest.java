/*
 * Checks that command names are lower-cased, stripped of slashes, namespace and surrounding
 * spaces, deduplicated and sorted, and that null, empty, spaced, 65-character and namespace-only
 * names are dropped.
 */
package cz.syriria.blazevip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class CommandListSnapshotTest {

    @Test
    void normalisesNames() {
        assertEquals(List.of("give", "msg", "vip"), CommandListSnapshot.normalise(
                Arrays.asList("/Paper:MSG ", "msg", "//vip", "give", null, "bad name", "", "x".repeat(65), "ns:")));
    }
}
