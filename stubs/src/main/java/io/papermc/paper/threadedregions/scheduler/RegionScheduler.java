/*
 * Stand-in for Paper's RegionScheduler: tasks for the region that owns a location. The stand-in
 * has one region, the main thread, so these go to the GlobalRegionScheduler's queue.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/** Tasks at a location. */
public class RegionScheduler {

    /** Runs on the next tick. */
    public void execute(Plugin plugin, Location location, Runnable run) {
        run(plugin, location, task -> run.run());
    }

    public ScheduledTask run(Plugin plugin, Location location, Consumer<ScheduledTask> task) {
        return runDelayed(plugin, location, task, 1);
    }

    public ScheduledTask runDelayed(Plugin plugin, Location location, Consumer<ScheduledTask> task, long delayTicks) {
        return Bukkit.getGlobalRegionScheduler().schedule(plugin, task, null, null, delayTicks, 0);
    }
}
