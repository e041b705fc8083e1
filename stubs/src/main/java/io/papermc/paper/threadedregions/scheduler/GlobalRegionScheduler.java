/*
 * Stand-in for Paper's GlobalRegionScheduler, and the stand-in's one queue of main-thread tasks:
 * RegionScheduler and EntityScheduler put theirs here too (there is a single region). The server's
 * main thread calls tick 20 times a second; every task whose tick has come runs there, in the
 * order it was scheduled.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** Tasks on the main thread, by tick. */
public class GlobalRegionScheduler {

    /** Weakly consistent iteration, so tasks may be added from any thread while tick runs. */
    private final Queue<ScheduledTask> tasks = new ConcurrentLinkedQueue<>();
    private volatile long now;

    /** Runs on the next tick. */
    public void execute(Plugin plugin, Runnable run) {
        run(plugin, task -> run.run());
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task) {
        return runDelayed(plugin, task, 1);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delayTicks) {
        return schedule(plugin, task, null, null, delayTicks, 0);
    }

    /** Example: runAtFixedRate(p, t, 20, 20) runs once a second, starting a second from now. */
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks,
                                        long periodTicks) {
        if (periodTicks < 1) throw new IllegalArgumentException("Period must be at least 1 tick: " + periodTicks);
        return schedule(plugin, task, null, null, initialDelayTicks, periodTicks);
    }

    /** Cancels every task of the plug-in (the server does this when it disables one). */
    public void cancelTasks(Plugin plugin) {
        for (ScheduledTask task : tasks) {
            if (task.getOwningPlugin() == plugin) task.cancel();
        }
    }

    /** The common path of the global, region and entity schedulers. */
    ScheduledTask schedule(Plugin plugin, Consumer<ScheduledTask> body, Entity entity, Runnable retired,
                           long delay, long period) {
        if (delay < 1) throw new IllegalArgumentException("Delay must be at least 1 tick: " + delay);
        // As on Paper: a disabled plug-in may not schedule (this includes its onDisable).
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin " + plugin.getName() + " is disabled and may not schedule tasks");
        ScheduledTask task = new ScheduledTask(plugin, body, entity, retired, period);
        task.due = now + delay;
        tasks.add(task);
        return task;
    }

    /** Stand-in joint: one tick of the server's main thread. Tasks scheduled during it run next tick or later. */
    public void tick() {
        long tick = ++now;
        for (Iterator<ScheduledTask> it = tasks.iterator(); it.hasNext(); ) {
            ScheduledTask task = it.next();
            if (task.isCancelled()) it.remove();
            else if (task.due <= tick) {
                if (task.fire()) task.due = tick + task.period;
                else it.remove();
            }
        }
    }
}
