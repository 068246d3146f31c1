// Stand-in for the Bukkit server API (no registry here serves it): the server console.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
