// Stand-in for Paper's org.bukkit.scheduler.BukkitTask: one scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public final class BukkitTask {

    final Plugin plugin;
    final Runnable task;
    final long period;
    /** The tick it runs at next. */
    long next;
    private volatile boolean cancelled;

    BukkitTask(Plugin plugin, Runnable task, long next, long period) {
        this.plugin = plugin;
        this.task = task;
        this.next = next;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
