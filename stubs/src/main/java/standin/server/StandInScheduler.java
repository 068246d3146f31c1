// Stand-in for a Bukkit server's scheduler (no server can be had here): a main thread that ticks 20
// times a second and runs the main-thread work, and a pool for the asynchronous tasks.
package standin.server;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {

    private static final long TICK_MILLIS = 50;

    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in async");
        t.setDaemon(true);
        return t;
    });
    private final Thread main = new Thread(this::loop, "stand-in main");
    private volatile long tick;
    private volatile boolean running = true;

    StandInScheduler(StandInServer server) {
        this.server = server;
    }

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable work;
        final boolean isAsync;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable work, boolean isAsync, long due, long period) {
            this.plugin = plugin;
            this.work = work;
            this.isAsync = isAsync;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }

        void run() {
            if (cancelled) return;
            try {
                work.run();
            } catch (Throwable t) {
                // A throwing task is reported as a plain output line and keeps its schedule;
                // CraftBukkit logs it as a warning through the owning plugin's logger.
                server.print("[stand-in] task threw " + t);
            }
        }
    }

    void start() {
        main.start();
    }

    /** Ends the main loop, waits for it, and stops the async threads. */
    void shutdown() {
        running = false;
        if (Thread.currentThread() != main) {
            try {
                main.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        async.shutdownNow();
    }

    /** Server work (console lines) for the next tick; not tied to a plugin. */
    void onMain(Runnable work) {
        add(new Task(null, work, false, tick, -1));
    }

    void cancelTasks(Plugin plugin) {
        synchronized (tasks) {
            for (Task t : tasks) if (t.plugin == plugin) t.cancel();
        }
    }

    private Task schedule(Plugin plugin, Runnable work, boolean isAsync, long delay, long period) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
        }
        return add(new Task(plugin, work, isAsync, tick + Math.max(0, delay), period));
    }

    private Task add(Task t) {
        synchronized (tasks) {
            tasks.add(t);
        }
        return t;
    }

    private void loop() {
        long next = System.currentTimeMillis();
        while (running) {
            tick++;
            List<Task> due = new ArrayList<>();
            synchronized (tasks) {
                for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) {
                    Task t = it.next();
                    if (t.cancelled) {
                        it.remove();
                    } else if (t.due < tick) {
                        due.add(t);
                        if (t.period > 0) t.due += t.period;
                        else it.remove();
                    }
                }
            }
            for (Task t : due) {
                if (t.isAsync) async.execute(t::run);
                else t.run();
            }
            next += TICK_MILLIS;
            long sleep = next - System.currentTimeMillis();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, -1);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, true, 0, -1);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, true, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period is raised to 1 here, so the task repeats every tick; CraftBukkit
        // raises only 0 to 1 and runs a task with a negative period once.
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> f = new FutureTask<>(task);
        schedule(plugin, f, false, 0, -1);
        return f;
    }
}
