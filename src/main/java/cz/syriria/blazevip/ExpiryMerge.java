package cz.syriria.blazevip;

import java.time.Instant;

/**
 * Pure decision logic for how a LuckPerms group action interacts with an EXISTING membership.
 *
 * <p>Operates on resolved primitives (has-permanent flag + latest temporary expiry), so it is
 * unit-testable without LuckPerms classes.
 *
 * <p>Semantics:
 * <ul>
 *   <li>an existing PERMANENT membership is never downgraded to temporary;</li>
 *   <li>an existing temporary lasting at least until the requested expiry is preserved; and</li>
 *   <li>otherwise the requested membership is set, a permanent request replacing any temporary.</li>
 * </ul>
 */
public final class ExpiryMerge {

    private ExpiryMerge() {}

    public enum Kind {
        /** Do nothing – an equal or better membership already exists. */
        NOOP,
        /** Ensure a permanent membership (replacing any temporary one). */
        SET_PERMANENT,
        /** Ensure a temporary membership expiring {@link Decision#expiry()}. */
        SET_TEMPORARY
    }

    /**
     * @param expiry the resolved expiry to write for SET_TEMPORARY; {@code null} otherwise
     * @param reason human-readable reason for a NOOP
     */
    public record Decision(Kind kind, Instant expiry, String reason) {}

    /**
     * The LuckPerms expiry is stored at second precision. Sub-second requests are rounded up so
     * the delivered access is never shortened. An `Instant` with a zero nano-of-second field is
     * already on a whole second and is not changed.
     */
    public static Instant ceilToSecond(Instant i) {
        // Example: 10:15:30.2 becomes 10:15:31, while 10:15:30.0 is returned unchanged.
        return i.getNano() == 0 ? i : Instant.ofEpochSecond(i.getEpochSecond() + 1);
    }

    /**
     * @param hasPermanent has a permanent (expiry == null) global membership of the group
     * @param existingTemporary latest expiry among unexpired temporary global memberships, or
     *        {@code null}
     * @param requested the delivery's requested expiry instant, or {@code null} = permanent
     * @param now the current instant
     */
    public static Decision decide(boolean hasPermanent, Instant existingTemporary, Instant requested, Instant now) {
        if (requested != null) {
            // Comparisons use the rounded value, while the NOOP reason still shows the value as
            // requested.
            Instant req = ceilToSecond(requested);
            // A request equal to now counts as lapsed.
            if (!req.isAfter(now)) {
                // An already-lapsed expiry grants nothing.
                return new Decision(Kind.NOOP, null, "requested expiry " + requested + " is already in the past");
            }
            // Never downgrade a permanent membership to temporary.
            if (hasPermanent) {
                return new Decision(Kind.NOOP, null, "already a permanent member");
            }
            // Keep an existing temporary that runs at least until the requested expiry, so an
            // equal-length re-grant does not re-stamp it.
            if (existingTemporary != null && !existingTemporary.isBefore(req)) {
                return new Decision(Kind.NOOP, null, "existing membership lasts until " + existingTemporary);
            }
            // The rounded instant is returned, so it can be stored at whole seconds without
            // shortening access.
            return new Decision(Kind.SET_TEMPORARY, req, null);
        }

        // requested == null => permanent. Never downgrade/duplicate an existing permanent membership.
        if (hasPermanent) {
            return new Decision(Kind.NOOP, null, "already a permanent member");
        }
        // Otherwise add permanent (this intentionally replaces an existing temporary).
        return new Decision(Kind.SET_PERMANENT, null, null);
    }

    /**
     * The expiry instant an add action would persist under this merge policy, or
     * {@code null} when the result is permanent (an existing permanent membership is preserved, or
     * the request is itself permanent).
     */
    public static Instant chooseExpiry(boolean hasPermanent, Instant existingTemporary, Instant requested) {
        if (hasPermanent || requested == null) {
            return null; // permanent stored: an existing permanent is kept, or a permanent grant is added.
        }
        Instant req = ceilToSecond(requested);
        // Unlike decide, now is not consulted. Example: existing 12:00, requested 11:30:00.5 gives
        // 12:00; requested 12:30 gives 12:30.
        return existingTemporary != null && existingTemporary.isAfter(req) ? existingTemporary : req;
    }
}
