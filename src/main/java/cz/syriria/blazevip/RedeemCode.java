/*
 * Validates a shop redeem code and rewrites it in one form, so input with any case, surrounding
 * spaces or no dashes compares equal to the stored code.
 */
package cz.syriria.blazevip;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Shape of a shop redeem code: XXXX-XXXX-XXXX, upper-case letters and digits. */
final class RedeemCode {

    /** Three groups of four, the dashes between them optional. */
    private static final Pattern CODE = Pattern.compile("^([A-Z0-9]{4})-?([A-Z0-9]{4})-?([A-Z0-9]{4})$");

    private RedeemCode() {}

    /**
     * The code in its one form XXXX-XXXX-XXXX, whatever its case and with or without its dashes;
     * null for anything else.
     */
    static String normalise(String raw) {
        if (raw == null) return null;
        // Trim and upper-case under Locale.ROOT run before the match, so " abcdefghjklm " gives
        // ABCD-EFGH-JKLM and the result does not depend on the default locale.
        Matcher m = CODE.matcher(raw.trim().toUpperCase(Locale.ROOT));
        return m.matches() ? m.group(1) + "-" + m.group(2) + "-" + m.group(3) : null;
    }
}
