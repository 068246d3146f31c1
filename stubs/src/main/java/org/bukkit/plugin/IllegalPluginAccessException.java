// Stand-in for the Bukkit server API (no registry here serves it): a disabled plugin used the server.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {

    public IllegalPluginAccessException(String message) {
        super(message);
    }
}
