// Stand-in for the Bukkit server API (no registry here serves it): a scheduled task.
package org.bukkit.scheduler;

/**
 * Bukkit's BukkitTask also reports its id, owner and state, but only cancel is here.
 */
public interface BukkitTask {

    void cancel();
}
