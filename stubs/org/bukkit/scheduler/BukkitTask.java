// Stand-in for Bukkit's BukkitTask: a task waiting for its tick.
package org.bukkit.scheduler;

public class BukkitTask {

    private final Runnable task;
    final long tick;
    private boolean cancelled;

    BukkitTask(Runnable task, long tick) {
        this.task = task;
        this.tick = tick;
    }

    /** Keeps the task from running. */
    public void cancel() { cancelled = true; }

    void run() {
        if (!cancelled) task.run();
    }
}
