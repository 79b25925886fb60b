// Stand-in for Bukkit's scheduler: each task runs when time reaches its tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();
    private long currentTick;

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + delay);
        tasks.add(scheduled);
        return scheduled;
    }

    /** One tick passes: the tasks now due run in the order they were scheduled. */
    public void tick() {
        currentTick++;
        List<BukkitTask> due = tasks.stream().filter(task -> task.tick <= currentTick).toList();
        tasks.removeAll(due);
        due.forEach(BukkitTask::run);
    }
}
