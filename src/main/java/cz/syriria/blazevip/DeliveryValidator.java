package cz.syriria.blazevip;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Turns a backend-delivered {@link ApiClient.Delivery} into something safe to execute.
 * Pure and stateless: no Bukkit, no LuckPerms.
 *
 * <p><b>The plugin is the authority.</b> A compromised or buggy backend must not be able to make
 * it execute {@code /stop}, {@code /op}, {@code /ban-ip}, permission wildcards, and so on. So every
 * command is re-checked here against its own policy, and every structured action against its own
 * allowlist. If anything fails, <em>none</em> of the delivery runs.
 */
public final class DeliveryValidator {

    /** Raised when a delivery must be refused whole. */
    public static final class RejectedException extends Exception {
        public RejectedException(String message) { super(message); }
    }

    /** Ceiling on a single delivery's commands; above this the delivery is refused. */
    public static final int MAX_COMMANDS = 50;

    /** Ceiling on the length of a single command; longer lines are refused. */
    public static final int MAX_COMMAND_LENGTH = 1000;

    /** Ceiling on structured actions in one delivery. */
    public static final int MAX_ACTIONS = 20;

    /** Player-name allowlist. */
    public static final Pattern SAFE_PLAYER_NAME = Pattern.compile("^[A-Za-z0-9_]{3,16}$");

    /** LuckPerms group-name allowlist. */
    public static final Pattern GROUP_NAME = Pattern.compile("^[a-z0-9_\\-]{1,36}$");

    /** Dashed, case-insensitive. */
    private static final Pattern UUID_DASHED =
        Pattern.compile("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$");
    /** Undashed. Accepted, then normalised. */
    private static final Pattern UUID_PLAIN = Pattern.compile("^[0-9a-fA-F]{32}$");

    private static final String PH_PLAYER = "{player}";
    private static final String PH_UUID = "{uuid}";

    private DeliveryValidator() {}

    /**
     * A delivery whose structured actions are validated and whose commands are prepared. Run only
     * when planning fully succeeded – a partial plan is never executed.
     *
     * @param playerName the validated player name; may be {@code null} only for a TEST delivery
     * @param playerUuid the parsed player UUID, or {@code null} if the delivery carried none
     */
    public record Plan(List<NativeAction> actions, List<String> commands, String playerName, UUID playerUuid) {

        public boolean hasLuckPermsActions() {
            return actions.stream().anyMatch(a -> a.type().isLuckPerms());
        }

        /**
         * True only when the plan has no commands and every action is idempotent, so that
         * replaying it cannot add anything.
         */
        public boolean isIdempotent() {
            // Every action type reports idempotent, so this currently reduces to the plan having
            // no commands.
            return commands.isEmpty() && actions.stream().allMatch(a -> a.type().isIdempotent());
        }
    }

    /** Validates and plans {@code d} against the built-in critical-command denylist. */
    public static Plan plan(ApiClient.Delivery d) throws RejectedException {
        return plan(d, CommandPolicy.defaults());
    }

    /**
     * Validates and plans {@code d} against a console-command policy.
     */
    public static Plan plan(ApiClient.Delivery d, CommandPolicy policy) throws RejectedException {
        // A frame the plugin recognised but did not understand is refused whole.
        if (d.payloadProblem() != null) {
            throw new RejectedException("Malformed payload: " + d.payloadProblem());
        }

        // Only a TEST delivery may come without a player name; every other type needs a safe one.
        ApiClient.DeliveryType type = d.deliveryType();
        String name = d.playerName();
        // A TEST delivery may omit the name, but a name it does carry must still match
        // SAFE_PLAYER_NAME.
        boolean needsName = type != ApiClient.DeliveryType.TEST || name != null;
        if (needsName && (name == null || !SAFE_PLAYER_NAME.matcher(name).matches())) {
            throw new RejectedException("Invalid player name rejected by plugin");
        }

        UUID uuid = null;
        if (d.playerUuid() != null) {
            // A UUID that is present but unparsable rejects the whole delivery instead of being
            // ignored.
            uuid = parseUuid(d.playerUuid());
            if (uuid == null) {
                throw new RejectedException("Invalid player UUID rejected by plugin");
            }
        }

        List<NativeAction> actions = parseActions(d.actions());
        // Actions need an identity to target; either a name or a UUID is enough here.
        if (!actions.isEmpty() && name == null && uuid == null) {
            throw new RejectedException("Native actions need a player, but the delivery has none");
        }

        List<String> raw = d.commands();
        // Refused before any command is prepared, so an oversized list costs no substitution work.
        if (raw.size() > MAX_COMMANDS) {
            throw new RejectedException(
                "Too many commands: " + raw.size() + " (max " + MAX_COMMANDS + ")");
        }

        // {player}/{uuid} are substituted only with the values validated above.
        List<String> cmds = new ArrayList<>(raw.size());
        for (int i = 0; i < raw.size(); i++) {
            try {
                // The raw UUID string is passed on; substitute re-parses it, and it is already
                // known to be valid or absent.
                String cmd = prepareCommand(raw.get(i), name, d.playerUuid());
                // The policy sees the substituted, sanitised text, so values inserted for {player}
                // and {uuid} are checked too.
                policy.check(cmd);
                cmds.add(cmd);
            } catch (RejectedException e) {
                // One bad command rejects the delivery; the 1-based index matches the delivered
                // order.
                throw new RejectedException("Command #" + (i + 1) + " rejected: " + e.getMessage());
            }
        }
        // Immutable copies keep the plan from changing after validation.
        return new Plan(List.copyOf(actions), List.copyOf(cmds), name, uuid);
    }

    /**
     * Substitutes and sanitises one command. {@code {player}} is only honoured when
     * {@code playerName} is an allowlisted name; otherwise the delivery is
     * rejected rather than left with a literal placeholder.
     */
    public static String prepareCommand(String template, String playerName, String playerUuid)
            throws RejectedException {
        // Substitution runs first so the control-character and length checks also cover inserted
        // values.
        return sanitizeCommand(substitute(template, playerName, playerUuid));
    }

    /**
     * Substitutes {@code {player}} and {@code {uuid}} against an allowlisted name / dashed UUID only.
     * A placeholder with no valid value is rejected – the command must never run with a literal
     * {@code {player}} or a raw, unvalidated identifier in it.
     */
    public static String substitute(String template, String playerName, String playerUuid)
            throws RejectedException {
        if (template == null) {
            throw new RejectedException("null command");
        }
        StringBuilder out = new StringBuilder(template.length() + 32);
        int i = 0;
        final int n = template.length();
        while (i < n) {
            // The template is scanned once left to right, so inserted text is never searched for
            // placeholders again.
            if (template.startsWith(PH_PLAYER, i)) {
                if (playerName == null || !SAFE_PLAYER_NAME.matcher(playerName).matches()) {
                    throw new RejectedException(
                        "{player} used but the player name is missing or invalid");
                }
                out.append(playerName);
                i += PH_PLAYER.length();
                continue;
            }
            if (template.startsWith(PH_UUID, i)) {
                UUID u = playerUuid == null ? null : parseUuid(playerUuid);
                if (u == null) {
                    throw new RejectedException(
                        "{uuid} used but the player UUID is missing or invalid");
                }
                out.append(u); // canonical dashed, lowercase
                i += PH_UUID.length();
                continue;
            }
            // Any other brace text, such as {Player}, is copied literally; only exact placeholders
            // are replaced.
            out.append(template.charAt(i));
            i++;
        }
        return out.toString();
    }

    /**
     * Applies the hard command rules and returns a sanitised form. Throws on anything unsafe.
     * <ul>
     *   <li>no control characters (incl. newlines) or line/paragraph separators;</li>
     *   <li>length cap;</li>
     *   <li>one leading slash is stripped and a blank result is refused.</li>
     * </ul>
     * Denylist and allowlist rules are evaluated by {@link CommandPolicy} before dispatch.
     */
    public static String sanitizeCommand(String command) throws RejectedException {
        // Runs on the already-substituted text, so no delivered command can embed a newline
        // to smuggle in a second command.
        for (int i = 0; i < command.length(); i++) {
            char c = command.charAt(i);
            int t = Character.getType(c);
            // CONTROL covers tab, CR and LF; the separator types add U+2028 and U+2029.
            if (t == Character.CONTROL || t == Character.LINE_SEPARATOR || t == Character.PARAGRAPH_SEPARATOR) {
                throw new RejectedException(String.format(Locale.ROOT,
                    "control character U+%04X at position %d", (int) c, i));
            }
        }
        // The cap applies to the substituted text before stripping, so surrounding whitespace
        // counts toward it.
        if (command.length() > MAX_COMMAND_LENGTH) {
            throw new RejectedException(
                "longer than " + MAX_COMMAND_LENGTH + " characters (" + command.length() + ")");
        }
        String trimmed = command.strip();
        // Only one slash is removed: "//stop" leaves "/stop", whose root CommandPolicy still reads
        // as stop.
        if (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        // Catches an empty line, all-whitespace text and a lone "/".
        if (trimmed.isBlank()) {
            throw new RejectedException("empty command");
        }
        return trimmed;
    }

    /** Validates provisioning actions. */
    public static List<NativeAction> parseActions(List<ApiClient.RawAction> raw) throws RejectedException {
        if (raw == null || raw.isEmpty()) {
            return List.of();
        }
        if (raw.size() > MAX_ACTIONS) {
            throw new RejectedException("Too many actions: " + raw.size() + " (max " + MAX_ACTIONS + ")");
        }
        List<NativeAction> out = new ArrayList<>(raw.size());
        for (int i = 0; i < raw.size(); i++) {
            ApiClient.RawAction a = raw.get(i);
            String where = "Action #" + (i + 1) + ": ";

            if (a.problem() != null) {
                throw new RejectedException(where + a.problem());
            }
            // Wire names must match exactly; a lowercase type string is unsupported.
            NativeAction.Type type = NativeAction.Type.fromWire(a.type());
            if (type == null) {
                throw new RejectedException(where + "unsupported action type '" + a.type() + "'");
            }

            String group = a.group();
            // Checked for removals too; names must be lowercase to match GROUP_NAME.
            if (group == null || !GROUP_NAME.matcher(group).matches()) {
                throw new RejectedException(
                    where + "invalid LuckPerms group name '" + group + "' (allowed: ^[a-z0-9_-]{1,36}$)");
            }

            Instant expires = null;
            if (type == NativeAction.Type.LUCKPERMS_GROUP_ADD) {
                // An absent expiresAt key is refused, while an explicit null means a permanent
                // membership.
                if (!a.hasExpiresAt()) {
                    throw new RejectedException(where + "LUCKPERMS_GROUP_ADD requires expiresAt (null = permanent)");
                }
                if (a.expiresAt() != null) {
                    try {
                        // Instant.parse expects ISO-8601 instant text ending in Z; any other shape
                        // lands in the catch below.
                        expires = Instant.parse(a.expiresAt());
                    } catch (DateTimeParseException e) {
                        throw new RejectedException(where + "invalid expiresAt '" + a.expiresAt() + "'");
                    }
                }
            }
            // REMOVE actions always carry a null expiry.
            out.add(new NativeAction(type, group, expires));
        }
        return out;
    }

    /** Parses a UUID from a dashed or undashed (case-insensitive) string, else {@code null}. */
    public static UUID parseUuid(String s) {
        if (s == null) {
            return null;
        }
        String v = s.trim();
        // 32 hex digits get dashes at 8-4-4-4-12 and then face the same dashed check as any other
        // input.
        if (UUID_PLAIN.matcher(v).matches()) {
            v = v.substring(0, 8) + "-" + v.substring(8, 12) + "-" + v.substring(12, 16)
                + "-" + v.substring(16, 20) + "-" + v.substring(20);
        }
        if (!UUID_DASHED.matcher(v).matches()) {
            return null;
        }
        try {
            // Kept as a backstop; the dashed pattern has already fixed the shape.
            return UUID.fromString(v);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

}
