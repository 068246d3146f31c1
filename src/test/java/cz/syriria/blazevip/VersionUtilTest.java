/*
 * Checks VersionUtil ordering: a leading v and a + build suffix are ignored, and segments compare
 * as numbers, so 1.9.0 is older than 1.10.0. A -rc tag sorts before its release and rc1 before
 * rc2, and null is older than any version.
 */
package cz.syriria.blazevip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class VersionUtilTest {

    @Test
    void comparesDottedVersions() {
        assertEquals(0, VersionUtil.compare("v1.2", "1.2.0"));
        assertEquals(0, VersionUtil.compare("1.2.0+build.7", "1.2.0"));
        assertTrue(VersionUtil.isOlder("1.9.0", "1.10.0"));
        assertTrue(VersionUtil.isOlder("1.2.0-rc1", "1.2.0"));
        assertTrue(VersionUtil.isOlder("1.2.0-rc1", "1.2.0-rc2"));
        assertEquals(0, VersionUtil.compare("1.0+b-5", "1.0"));
        assertTrue(VersionUtil.isOlder(null, "0.0.1"));
        assertTrue(VersionUtil.compare("2", "1.99.99") > 0);
    }
}
