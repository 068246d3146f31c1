// Stand-in for the Bukkit server API (no registry here serves it): a plugin's plugin.yml.
package org.bukkit.plugin;

import java.util.Map;

public final class PluginDescriptionFile {

    private final Map<String, Object> yaml;

    /** @param yaml plugin.yml as read by SnakeYAML */
    public PluginDescriptionFile(Map<String, Object> yaml) {
        this.yaml = yaml;
    }

    public String getName() {
        // A missing key gives the text "null" here, while Bukkit rejects a plugin.yml that lacks
        // name, version or main.
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    /** Command name to its plugin.yml settings (usage, aliases, ...); null when none are declared. */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        return (Map<String, Map<String, Object>>) yaml.get("commands");
    }

    /** Permission name to its settings (default: true/false/op/not op); null when none are declared. */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getPermissions() {
        // Bukkit returns a List<Permission> here.
        return (Map<String, Map<String, Object>>) yaml.get("permissions");
    }
}
