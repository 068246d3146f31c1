// Stand-in for the Bukkit server API (no registry here serves it): whoever runs a command.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    /**
     * Bukkit inherits this from Permissible instead of declaring it here.
     */
    boolean hasPermission(String permission);

    String getName();
}
