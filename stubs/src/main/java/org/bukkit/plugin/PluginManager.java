// Stand-in for the Bukkit server API (no registry here serves it): the loaded plugins.
package org.bukkit.plugin;

public interface PluginManager {

    Plugin getPlugin(String name);

    Plugin[] getPlugins();

    void disablePlugin(Plugin plugin);
}
