// Stand-in for the Bukkit server API (no registry here serves it): a loaded plugin.
package org.bukkit.plugin;

public interface Plugin {

    boolean isEnabled();

    PluginDescriptionFile getDescription();
}
