// Stand-in for the Paper server (stubs/): only what BetterElevator calls.
package standin;

import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import java.util.logging.*;
import io.papermc.paper.threadedregions.scheduler.*;
import org.bukkit.*;
import org.bukkit.plugin.*;

/**
 * One tick queue for global, region and entity tasks (run in scheduling order when due),
 * plus one background worker thread for async tasks.
 */
final class StandinScheduler implements AsyncScheduler, GlobalRegionScheduler, RegionScheduler {
    private final List<Task> queue = new ArrayList<>();
    /**
     * There is only one worker thread, so async tasks run one at a time in submission order,
     * unlike Paper's async pool, where they can run in parallel.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "standin-async");
        t.setDaemon(true);
        return t;
    });
    private final Object asyncLock = new Object();
    private int asyncPending;
    private volatile long tick;

    final class Task implements ScheduledTask {
        final Plugin plugin;
        final Consumer<ScheduledTask> body;
        final StandinEntity entity;
        final Runnable retired;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Consumer<ScheduledTask> body, long due, long period, StandinEntity entity, Runnable retired) {
            this.plugin = plugin; this.body = body; this.due = due; this.period = period; this.entity = entity; this.retired = retired;
        }

        @Override public Plugin getOwningPlugin() { return plugin; }
        @Override public void cancel() { cancelled = true; }
        @Override public boolean isCancelled() { return cancelled; }

        void execute() {
            try {
                if (entity != null && !entity.isValid()) {
                    if (retired != null) retired.run();
                } else {
                    body.accept(this);
                }
            } catch (Throwable t) {
                plugin.getLogger().log(Level.WARNING, "Task generated an exception", t);
            }
        }
    }

    long currentTick() { return tick; }

    private static void checkEnabled(Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
    }

    private ScheduledTask schedule(Plugin plugin, Consumer<ScheduledTask> body, long delay, long period, StandinEntity entity, Runnable retired) {
        checkEnabled(plugin);
        if (delay < 1) throw new IllegalArgumentException("Delay ticks may not be < 1");
        synchronized (queue) {
            Task t = new Task(plugin, body, tick + delay, period, entity, retired);
            queue.add(t);
            return t;
        }
    }

    @Override public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) { return schedule(plugin, task, 1, 0, null, null); }
    @Override public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay) { return schedule(plugin, task, delay, 0, null, null); }

    @Override public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelay, long period) {
        if (period < 1) throw new IllegalArgumentException("Period ticks may not be < 1");
        return schedule(plugin, task, initialDelay, period, null, null);
    }

    /**
     * The location is ignored, so region tasks share the global queue and tick, unlike Folia,
     * where each runs on the thread that owns that region.
     */
    @Override public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) { return run(plugin, task); }
    @Override public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delay) { return runDelayed(plugin, task, delay); }

    EntityScheduler forEntity(StandinEntity entity) {
        return (plugin, task, retired) -> {
            checkEnabled(plugin);
            return entity.isValid() ? schedule(plugin, task, 1, 0, entity, retired) : null;
        };
    }

    @Override public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> body) {
        checkEnabled(plugin);
        Task t = new Task(plugin, body, 0, 0, null, null);
        synchronized (asyncLock) {
            asyncPending++;
        }
        worker.execute(() -> {
            try {
                if (!t.cancelled && plugin.isEnabled()) t.execute();
            } finally {
                synchronized (asyncLock) {
                    if (--asyncPending == 0) asyncLock.notifyAll();
                }
            }
        });
        return t;
    }

    void awaitAsync() {
        synchronized (asyncLock) {
            while (asyncPending > 0) {
                try {
                    asyncLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Advances one tick and runs every task due, in scheduling order. */
    void runTick() {
        long now = ++tick;
        List<Task> due = new ArrayList<>();
        synchronized (queue) {
            queue.removeIf(t -> t.cancelled);
            for (Task t : queue) if (t.due <= now) due.add(t);
            queue.removeIf(t -> t.due <= now && t.period == 0);
            for (Task t : due) if (t.period > 0) t.due = now + t.period;
        }
        for (Task t : due) if (!t.cancelled) t.execute();
    }

    void cancelTasks(Plugin plugin) {
        synchronized (queue) {
            queue.removeIf(t -> {
                if (t.plugin == plugin) t.cancelled = true;
                return t.cancelled;
            });
        }
    }

    void shutdown() { worker.shutdownNow(); }
}
