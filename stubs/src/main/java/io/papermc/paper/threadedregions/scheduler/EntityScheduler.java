/*
 * Stand-in for Paper's EntityScheduler: tasks that follow one entity (entity.getScheduler()). They
 * run on the main thread through the GlobalRegionScheduler's queue; once the entity is no longer
 * valid (removed, or the player left) a task runs its retired callback instead, and nothing new
 * is accepted.
 */
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** Tasks bound to an entity. */
public class EntityScheduler {

    private final Entity entity;

    public EntityScheduler(Entity entity) {
        this.entity = entity;
    }

    /** Runs on the next tick; null when the entity is gone already. */
    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        return runDelayed(plugin, task, retired, 1);
    }

    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delayTicks) {
        if (!entity.isValid()) return null;
        return Bukkit.getGlobalRegionScheduler().schedule(plugin, task, entity, retired, delayTicks, 0);
    }
}
