// Stand-in for the Paper server API (stubs/, see README.md): tasks with a delay and a period in
// ticks; each server tick runs the ones that are due. The stand-in has one thread, so asynchronous
// tasks run on the tick as well.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {
    private static final class Task {
        final Plugin plugin;
        final Runnable body;
        final long period;
        long due;

        Task(Plugin plugin, Runnable body, long due, long period) {
            this.plugin = plugin;
            this.body = body;
            this.due = due;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    public void runTask(Plugin plugin, Runnable task) { schedule(plugin, task, 0, 0); }

    /**
     * A period of 0 runs once here; Bukkit repeats such a timer every tick.
     */
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { schedule(plugin, task, delay, period); }

    public void runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        schedule(plugin, task, delay, period);
    }

    private void schedule(Plugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(plugin, task, tick + Math.max(1, delay), period));
    }

    public void cancelTasks(Plugin plugin) { tasks.removeIf(t -> t.plugin == plugin); }

    /** One server tick: every due task runs, and a repeating one is due again a period later. */
    public void tick() {
        tick++;
        for (Task t : new ArrayList<>(tasks)) {
            if (t.due > tick || !tasks.contains(t)) continue;
            if (t.period > 0) t.due = tick + t.period;
            else tasks.remove(t);
            try {
                t.body.run();
            } catch (RuntimeException e) {
                t.plugin.getLogger().severe("Task threw " + e);
            }
        }
    }
}
