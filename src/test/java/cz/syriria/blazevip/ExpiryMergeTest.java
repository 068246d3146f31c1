/*
 * Tests ExpiryMerge, which weighs a player's current membership (a flag and an expiry) against a
 * new expiry. It decides whether to do nothing, set a later temporary expiry or make the
 * membership permanent. New expiries are rounded up to a whole second.
 */
package cz.syriria.blazevip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.time.Instant;

import org.junit.jupiter.api.Test;

class ExpiryMergeTest {

    /**
     * WEEK is seven days after NOW and MONTH thirty, so every case turns on their order alone.
     */
    private static final Instant NOW = Instant.parse("2026-12-01T12:00:00Z");
    private static final Instant WEEK = Instant.parse("2026-12-08T12:00:00Z");
    private static final Instant MONTH = Instant.parse("2026-12-31T12:00:00Z");

    @Test
    void decideKeepsTheBetterMembership() {
        // A new expiry that is not after NOW gives nothing to do.
        assertEquals(ExpiryMerge.Kind.NOOP, ExpiryMerge.decide(false, null, NOW, NOW).kind());
        // With the first flag set and no current expiry, neither a dated nor a null new expiry
        // changes anything.
        assertEquals(ExpiryMerge.Kind.NOOP, ExpiryMerge.decide(true, null, MONTH, NOW).kind());
        assertEquals(ExpiryMerge.Kind.NOOP, ExpiryMerge.decide(true, null, null, NOW).kind());
        // A new expiry that is shorter than or equal to the current one keeps the current one.
        assertEquals(ExpiryMerge.Kind.NOOP, ExpiryMerge.decide(false, MONTH, WEEK, NOW).kind());
        assertEquals(ExpiryMerge.Kind.NOOP, ExpiryMerge.decide(false, MONTH, MONTH, NOW).kind());
        // A longer expiry is taken and rounded up, so MONTH plus 200 ms becomes MONTH plus one
        // second.
        ExpiryMerge.Decision longer = ExpiryMerge.decide(false, WEEK, MONTH.plusMillis(200), NOW);
        assertEquals(ExpiryMerge.Kind.SET_TEMPORARY, longer.kind());
        assertEquals(MONTH.plusSeconds(1), longer.expiry());
        // A null new expiry over a dated current one makes the membership permanent.
        assertEquals(ExpiryMerge.Kind.SET_PERMANENT, ExpiryMerge.decide(false, MONTH, null, NOW).kind());
    }

    @Test
    void expiryIsRoundedUpToTheSecond() {
        // Whole seconds stay as they are, and one nanosecond over moves up a full second.
        assertEquals(MONTH, ExpiryMerge.ceilToSecond(MONTH));
        assertEquals(MONTH.plusSeconds(1), ExpiryMerge.ceilToSecond(MONTH.plusNanos(1)));
        // chooseExpiry keeps the later of the two, rounded up, and returns null when the first
        // flag is set.
        assertEquals(MONTH, ExpiryMerge.chooseExpiry(false, MONTH, WEEK));
        assertEquals(MONTH.plusSeconds(1), ExpiryMerge.chooseExpiry(false, WEEK, MONTH.plusMillis(1)));
        assertNull(ExpiryMerge.chooseExpiry(true, null, MONTH));
    }
}
