package cz.syriria.blazevip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Root-command policy for console commands.
 *
 * <p>A built-in denylist is always applied; dashboard rules add further denials and an
 * optional allowlist.
 */
public final class CommandPolicy {

    /**
     * Built-in hard denylist: commands that must never be delivered, regardless of the
     * remote rules.
     */
    public static final Set<String> CRITICAL = Set.of(
        "op", "deop", "stop", "restart", "reload", "rl",
        "whitelist", "ban-ip", "pardon-ip", "save-off",
        "plugman", "pluginmanager",
        "sudo", "esudo"
    );

    /** permission set <target> <node> ... with the * wildcard as the node. */
    private static final Pattern PERM_WILDCARD = Pattern.compile(
        "(?i)\\bpermission\\s+set(temp)?\\s+['\"]?\\*['\"]?(\\s|$)");

    private final Set<String> allowed; // empty = dashboard did not restrict
    private final Set<String> denied;  // CRITICAL ∪ dashboard denials

    private CommandPolicy(Collection<String> allowed, Collection<String> extraDenied) {
        this.allowed = normalise(allowed);

        // Starting from CRITICAL means dashboard rules can only add denials; no built-in entry can
        // be lifted.
        TreeSet<String> d = new TreeSet<>(CRITICAL);
        d.addAll(normalise(extraDenied));
        this.denied = Set.copyOf(d);
    }

    /** Built-in denylist only. */
    public static CommandPolicy defaults() {
        return new CommandPolicy(List.of(), List.of());
    }

    public static CommandPolicy of(Collection<String> allowed, Collection<String> extraDenied) {
        return new CommandPolicy(allowed == null ? List.of() : allowed,
            extraDenied == null ? List.of() : extraDenied);
    }

    public Set<String> denied() { return denied; }
    public Set<String> allowed() { return allowed; }

    /** Throws when any root command in the command line is denied or not allow-listed. */
    public void check(String command) throws DeliveryValidator.RejectedException {
        // Matched against the whole line, not per root, so a wildcard grant is refused even after
        // an execute ... run prefix.
        if (PERM_WILDCARD.matcher(command).find()) {
            throw new DeliveryValidator.RejectedException(
                "blocked by console policy: wildcard permission grant"
            );
        }
        for (String root : roots(command)) {
            // Denial is tested before the allowlist, so a root in both lists is refused as
            // critical.
            if (denied.contains(root)) {
                throw new DeliveryValidator.RejectedException(
                    "blocked by console policy: '" + root + "' is a critical command"
                );
            }
            // An empty allowlist means no restriction; otherwise every root must be listed,
            // including each execute in a chain.
            if (!allowed.isEmpty() && !allowed.contains(root)) {
                throw new DeliveryValidator.RejectedException(
                    "blocked by console policy: '" + root + "' is not in delivery.allowed-commands"
                );
            }
        }
    }

    /**
     * Command roots after recursing into `execute ... run <command>`. An execute command
     * without a following `run <command>` yields only the roots found so far.
     */
    static List<String> roots(String command) {
        List<String> out = new ArrayList<>();
        // Every command that may be an embedded one, each scanned once, in the order found.
        List<String> pending = new ArrayList<>(List.of(command.trim()));
        for (int next = 0; next < pending.size(); next++) {
            String rest = pending.get(next);
            if (rest.isEmpty()) continue;
            String[] parts = rest.split("\\s+");
            String root = rootOf(parts[0]);
            out.add(root);
            // Only execute is unwrapped; any other root ends its scan, so its arguments are never
            // read as commands.
            if (!root.equals("execute")) continue;

            // `execute ... run <command>` – the embedded command is the real thing. A subcommand
            // argument (score holder, objective or player) may itself be the word run, so the
            // command after every run token is checked: "execute as @a run execute run kick x"
            // yields execute, execute, kick; "execute if score run o matches 1 run stop" yields
            // execute, o, stop.
            for (int i = 1; i < parts.length; i++) {
                // A missing or trailing run adds nothing more; the roots collected so far are
                // still checked.
                if (!parts[i].equalsIgnoreCase("run") || i + 1 >= parts.length) continue;
                String embedded = String.join(" ", Arrays.copyOfRange(parts, i + 1, parts.length));
                if (!pending.contains(embedded)) pending.add(embedded);
            }
        }
        return out;
    }

    /** minecraft:give → give, /kick → kick, ESSENTIALS:BAN → ban. */
    static String rootOf(String token) {
        String t = token.toLowerCase(Locale.ROOT);
        while (t.startsWith("/")) t = t.substring(1);
        int colon = t.indexOf(':');
        // Everything after the first colon is kept, so a:b:c becomes b:c.
        if (colon >= 0) t = t.substring(colon + 1);
        return t;
    }

    private static Set<String> normalise(Collection<String> values) {
        TreeSet<String> s = new TreeSet<>();
        for (String v : values) {
            if (v == null) continue;
            String r = rootOf(v.trim());
            // Blank entries and bare "/" or "ns:" entries normalise to empty and are dropped.
            if (!r.isEmpty()) s.add(r);
        }
        return Set.copyOf(s);
    }
}
