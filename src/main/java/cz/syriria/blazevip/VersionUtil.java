package cz.syriria.blazevip;

/**
 * Dependency-free dotted-version comparison.
 *
 * <p>Compares the numeric dotted core segment-wise with a single leading {@code v}
 * tolerated; a {@code +build} suffix is ignored, and a prerelease ({@code -rc1})
 * sorts before the same release.
 */
public final class VersionUtil {

    private VersionUtil() { }

    /**
     * Compares two version strings.
     *
     * @return a negative number if {@code a} is older than {@code b}, zero if equal,
     *         a positive number if {@code a} is newer than {@code b}
     */
    public static int compare(String a, String b) {
        if (isBlank(a) && isBlank(b)) return 0;
        // A blank or null version sorts older than any non-blank one.
        if (isBlank(a)) return -1;
        if (isBlank(b)) return 1;

        String[] pa = splitPre(a.trim());
        String[] pb = splitPre(b.trim());

        String[] ca = pa[0].split("\\.");
        String[] cb = pb[0].split("\\.");
        int n = Math.max(ca.length, cb.length);
        for (int i = 0; i < n; i++) {
            // Missing segments count as 0, so "1.2" equals "1.2.0"; "10rc" counts as 10.
            long x = i < ca.length ? leadingNumber(ca[i]) : 0L;
            long y = i < cb.length ? leadingNumber(cb[i]) : 0L;
            if (x != y) return x < y ? -1 : 1;
        }
        // Same numeric core: a prerelease sorts before the release (1.2.0-rc1 < 1.2.0).
        boolean preA = pa[1] != null;
        boolean preB = pb[1] != null;
        if (preA && !preB) return -1;
        if (!preA && preB) return 1;
        // Prerelease tags are compared as text, ignoring case.
        if (preA) return Integer.signum(pa[1].compareToIgnoreCase(pb[1]));
        return 0;
    }

    /** True when {@code version} is strictly older than {@code than}. */
    public static boolean isOlder(String version, String than) {
        return compare(version, than) < 0;
    }

    /**
     * Splits off a single leading {@code v}, the {@code +build} suffix, and the
     * {@code -prerelease} tag, returning {@code [core, pre]} where {@code pre} is
     * {@code null} for a plain release.
     */
    private static String[] splitPre(String v) {
        if (v.startsWith("v") || v.startsWith("V")) v = v.substring(1);
        int plus = v.indexOf('+');
        // The build suffix is cut first, so a dash inside it, as in "1.0+b-5", does not create a
        // prerelease.
        if (plus >= 0) v = v.substring(0, plus);
        // Only the first dash splits; "1.0-rc-1" has the prerelease "rc-1".
        int dash = v.indexOf('-');
        if (dash < 0) return new String[]{v, null};
        return new String[]{v.substring(0, dash), v.substring(dash + 1)};
    }

    /** Numeric value of a segment's leading digits (at most 18); 0 for an empty/non-numeric head. */
    private static long leadingNumber(String segment) {
        int end = 0;
        // Capped at 18 digits so parseLong cannot overflow a long.
        while (end < segment.length() && end < 18 && Character.isDigit(segment.charAt(end))) {
            end++;
        }
        return end == 0 ? 0L : Long.parseLong(segment.substring(0, end));
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }
}
