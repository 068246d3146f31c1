// Stand-in for the Bukkit server API (no registry here serves it): a plugin's config.yml, read with
// SnakeYAML. Paths are dotted ("api.url"); the one-argument getters fall back to the defaults (the
// config.yml inside the plugin jar), the two-argument ones to the value given.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FileConfiguration {

    private final Map<?, ?> values;
    private final Map<?, ?> defaults;

    public FileConfiguration(Map<?, ?> values, Map<?, ?> defaults) {
        this.values = values == null ? Map.of() : values;
        this.defaults = defaults == null ? Map.of() : defaults;
    }

    private static Object find(Map<?, ?> root, String path) {
        Object at = root;
        for (String key : path.split("\\.")) {
            if (!(at instanceof Map<?, ?> m)) return null;
            // Keys are matched as strings only, so a YAML key read as a number is not found, while
            // Bukkit turns every key into text.
            at = m.get(key);
        }
        return at;
    }

    private Object findOrDefault(String path) {
        Object v = find(values, path);
        return v != null ? v : find(defaults, path);
    }

    private static boolean scalar(Object v) {
        return v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Character;
    }

    public String getString(String path) {
        Object d = find(defaults, path);
        return getString(path, scalar(d) ? d.toString() : null);
    }

    public String getString(String path, String def) {
        Object v = find(values, path);
        // Gives def for a list or map, where Bukkit would return the value's toString.
        return scalar(v) ? v.toString() : def;
    }

    public int getInt(String path) {
        Object d = find(defaults, path);
        return getInt(path, d instanceof Number n ? n.intValue() : 0);
    }

    public int getInt(String path, int def) {
        return find(values, path) instanceof Number n ? n.intValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return find(values, path) instanceof Boolean b ? b : def;
    }

    /** The list's scalar entries as strings; empty when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (findOrDefault(path) instanceof List<?> list) {
            for (Object o : list) if (scalar(o)) out.add(o.toString());
        }
        return out;
    }
}
