// Stand-in for Paper's org.bukkit.scheduler.BukkitScheduler: tasks on the main thread, run by
// tick(), and async tasks on a thread pool. A disabled plug-in can schedule nothing.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {

    private static final Logger LOG = Logger.getLogger("Server");

    /** Main-thread tasks; touched by the main thread alone. */
    private final List<BukkitTask> tasks = new ArrayList<>();
    /** Tasks scheduled from any thread, taken into {@code tasks} at the next tick. */
    private final Queue<BukkitTask> added = new ConcurrentLinkedQueue<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Async task");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicInteger asyncRunning = new AtomicInteger();
    private volatile long tick;

    /** Runs at the next tick. */
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 1, 0);
    }

    /** Runs {@code delay} ticks from now (at least one), then every {@code period} ticks if above 0. */
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        checkEnabled(plugin);
        BukkitTask scheduled = new BukkitTask(plugin, task, tick + Math.max(1, delay), period);
        added.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        checkEnabled(plugin);
        BukkitTask scheduled = new BukkitTask(plugin, task, 0, 0);
        async(() -> {
            if (!scheduled.isCancelled()) task.run();
        });
        return scheduled;
    }

    private static void checkEnabled(Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
    }

    /** Work off the main thread, counted until it ends. */
    public void async(Runnable work) {
        asyncRunning.incrementAndGet();
        pool.execute(() -> {
            try {
                work.run();
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "Async task failed", e);
            } finally {
                asyncRunning.decrementAndGet();
            }
        });
    }

    /** One server tick, on the main thread. A task scheduled during the tick runs at a later one. */
    public void tick() {
        tick++;
        for (BukkitTask task; (task = added.poll()) != null; ) tasks.add(task);
        for (BukkitTask task : List.copyOf(tasks)) {
            if (task.isCancelled() || task.next > tick) continue;
            try {
                task.task.run();
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "Task failed", e);
            }
            if (task.period > 0) {
                task.next = tick + task.period;
            } else {
                task.cancel();
            }
        }
        tasks.removeIf(BukkitTask::isCancelled);
    }

    public boolean asyncRunning() {
        return asyncRunning.get() > 0;
    }

    /** Nothing waits to run, on the main thread or off it. */
    public boolean idle() {
        return tasks.isEmpty() && added.isEmpty() && !asyncRunning();
    }

    public void cancelTasks(Plugin plugin) {
        for (BukkitTask task : tasks) if (task.plugin == plugin) task.cancel();
        for (BukkitTask task : added) if (task.plugin == plugin) task.cancel();
        tasks.removeIf(BukkitTask::isCancelled);
        added.removeIf(BukkitTask::isCancelled);
    }

    /** Waits for the async work still running, as a server does when it stops. */
    public void shutdown() throws InterruptedException {
        pool.shutdown();
        pool.awaitTermination(30, TimeUnit.SECONDS);
    }
}
