/*
 * One entry point for every task the plug-in schedules. Paper offers the region schedulers of
 * Folia (global, region, entity, async) on both server kinds, so each method hands its task to
 * one of them and the same code serves Paper and Folia. folia() is decided once, from whether
 * Folia's region-threading class exists; callers ask it only where the two servers really differ
 * (loading chunks, the start log line). timer wraps Paper's ScheduledTask in the small Task type,
 * so callers hold and cancel a repeating task without importing Paper's scheduler package.
 */
package net.beltaza.arenareset.lib.platform;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** Runs tasks on the thread Paper or Folia wants them on. */
public final class Scheduler {

    /** A repeating task; {@link #cancel()} stops it for good. */
    public interface Task {
        void cancel();
    }

    /** Looked up once: the class exists only on Folia. */
    private static final boolean FOLIA = present("io.papermc.paper.threadedregions.RegionizedServer");

    private Scheduler() {
    }

    private static boolean present(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException missing) {
            return false;
        }
    }

    /** True on a Folia server, where regions tick on threads of their own. */
    public static boolean folia() {
        return FOLIA;
    }

    /** On the main thread (Paper) or the global region (Folia), as soon as possible. */
    public static void global(Plugin plugin, Runnable task) {
        Bukkit.getGlobalRegionScheduler().execute(plugin, task);
    }

    /** Off the server threads - for file work that must not hold up a tick. */
    public static void async(Plugin plugin, Runnable task) {
        Bukkit.getAsyncScheduler().runNow(plugin, scheduled -> task.run());
    }

    /**
     * On the thread that owns the entity. Nothing runs when the entity is already gone, for
     * example a player who has left.
     */
    public static void atEntity(Plugin plugin, Entity entity, Runnable task) {
        entity.getScheduler().run(plugin, scheduled -> task.run(), null);
    }

    /** On the thread that owns the region holding the location. */
    public static void atLocation(Plugin plugin, Location location, Runnable task) {
        Bukkit.getRegionScheduler().execute(plugin, location, task);
    }

    /** On the global thread after {@code ticks} ticks; Paper refuses 0, so 0 becomes 1. */
    public static void later(Plugin plugin, Runnable task, long ticks) {
        Bukkit.getGlobalRegionScheduler().runDelayed(plugin, scheduled -> task.run(), Math.max(1, ticks));
    }

    /**
     * On the global thread every {@code periodTicks}, first after {@code delayTicks}; both at
     * least 1. Example: timer(plugin, tick, 20, 20) runs tick once a second, starting in a second.
     */
    public static Task timer(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        ScheduledTask scheduled = Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin,
                running -> task.run(), Math.max(1, delayTicks), Math.max(1, periodTicks));
        return scheduled::cancel;
    }
}
