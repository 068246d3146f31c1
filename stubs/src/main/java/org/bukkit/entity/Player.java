// Stand-in for the Bukkit server API (no registry here serves it): a player.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

/**
 * Bukkit's Player also extends Entity and OfflinePlayer, but only these two methods are declared
 * here.
 */
public interface Player extends CommandSender {

    UUID getUniqueId();

    boolean isOnline();
}
