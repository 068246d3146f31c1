package cz.syriria.blazevip;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

/** The server's real command list, for the dashboard's rule editor. */
final class CommandListSnapshot {

    /** Upper bound on the number of command names kept in a snapshot. */
    static final int MAX_COMMANDS = 2000;

    /** Names that do not match this grammar are dropped. */
    private static final Pattern VALID = Pattern.compile("^[a-z0-9_.\\-]{1,64}$");

    private CommandListSnapshot() {}

    /**
     * Normalises raw command names before they leave the server. Deliberately forgiving
     * rather than rejecting: an odd key is skipped instead of discarding the whole list.
     */
    static List<String> normalise(Collection<?> raw) {
        TreeSet<String> out = new TreeSet<>();
        if (raw == null) return new ArrayList<>();
        for (Object o : raw) {
            if (o == null) continue;
            // Locale.ROOT keeps the result independent of the server's default locale, so names
            // fit the lowercase-only grammar below.
            String s = o.toString().trim().toLowerCase(Locale.ROOT);
            while (s.startsWith("/")) s = s.substring(1);
            // The last colon wins, so "/Paper:MSG " becomes "msg", and a namespaced name and its
            // plain form collapse into one set entry.
            int colon = s.lastIndexOf(':');
            if (colon >= 0) s = s.substring(colon + 1); // paper:msg -> msg
            if (VALID.matcher(s).matches()) out.add(s);
        }
        List<String> list = new ArrayList<>(out);
        // The set is sorted, so a list over the cap keeps the alphabetically first MAX_COMMANDS
        // names; the copy detaches it from the larger list.
        return list.size() > MAX_COMMANDS ? new ArrayList<>(list.subList(0, MAX_COMMANDS)) : list;
    }

    /** The server's live command map, read reflectively; falls back to plugin.yml on any failure. */
    static List<String> capture(Server server) {
        Set<String> names = new HashSet<>();
        try {
            Method getMap = server.getClass().getMethod("getCommandMap");
            Object map = getMap.invoke(server);
            Map<?, ?> known = map == null ? null : knownCommands(map);
            if (known != null) {
                for (Object key : known.keySet()) {
                    // Only String keys are taken; if there are none, names stays empty and the
                    // plugin.yml fallback runs.
                    if (key instanceof String s) names.add(s);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // The live map is not reachable; the plugin.yml fallback below still runs.
        }
        if (names.isEmpty()) {
            // The map is gone or empty: collect commands and aliases declared by plugins instead.
            for (Plugin p : server.getPluginManager().getPlugins()) {
                var cmds = p.getDescription().getCommands();
                if (cmds == null) continue;
                for (Map.Entry<String, Map<String, Object>> e : cmds.entrySet()) {
                    names.add(e.getKey());
                    Object aliases = e.getValue() == null ? null : e.getValue().get("aliases");
                    if (aliases instanceof Collection<?> c) {
                        // Aliases may be a list or a single string; null entries in a list are
                        // skipped.
                        for (Object a : c) if (a != null) names.add(a.toString());
                    } else if (aliases instanceof String a) {
                        names.add(a);
                    }
                }
            }
        }
        return normalise(names);
    }

    /** Resolves the known-commands map on whatever map implementation the server ships. */
    private static Map<?, ?> knownCommands(Object commandMap) {
        try {
            // The public accessor is tried first; the field walk runs only when it is missing,
            // throws or returns a non-map.
            Method m = commandMap.getClass().getMethod("getKnownCommands");
            Object r = m.invoke(commandMap);
            if (r instanceof Map<?, ?> map) return map;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // fall through to the field walk
        }
        for (Class<?> c = commandMap.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("knownCommands");
                // If setAccessible throws a RuntimeException, the walk ends with null instead of
                // trying superclasses.
                f.setAccessible(true);
                Object r = f.get(commandMap);
                if (r instanceof Map<?, ?> map) return map;
            } catch (NoSuchFieldException e) {
                // keep climbing
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                return null;
            }
        }
        return null;
    }
}
