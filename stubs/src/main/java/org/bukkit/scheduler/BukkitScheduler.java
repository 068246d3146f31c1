// Stand-in for the Bukkit server API (no registry here serves it): the task scheduler. Delays and
// periods are in ticks (20 a second); "Asynchronously" runs off the main thread.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    /** Runs {@code task} on the main thread; the future gives its result. */
    <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task);
}
