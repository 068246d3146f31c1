/*
 * Checks that RedeemCode.normalise turns twelve letters and digits, with or without dashes between
 * the groups, into upper-case groups of four joined by dashes, and gives null for a wrong length,
 * a doubled or trailing dash, other characters or null.
 */
package cz.syriria.blazevip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class RedeemCodeTest {

    @Test
    void normalisesToOneForm() {
        assertEquals("AB12-EFGH-JK3M", RedeemCode.normalise("ab12efghjk3m"));
        assertEquals("AB12-EFGH-JK3M", RedeemCode.normalise("AB12-efgh-JK3M"));
        assertEquals("AB12-EFGH-JK3M", RedeemCode.normalise("AB12-EFGHJK3M"));
        assertNull(RedeemCode.normalise("AB12-EFGH-JK3"));
        assertNull(RedeemCode.normalise("AB12--EFGH-JK3M"));
        assertNull(RedeemCode.normalise("AB12-EFGH-JK3M-"));
        assertNull(RedeemCode.normalise("AB_2-EFGH-JK3M"));
        assertNull(RedeemCode.normalise(null));
    }
}
