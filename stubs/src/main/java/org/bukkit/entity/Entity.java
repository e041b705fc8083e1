/*
 * Stand-in for Paper's Entity: something at a location in a world. It lists itself in its World
 * when made and while valid, moves between worlds on teleport (no event, as the stand-in has no
 * teleport events), and leaves its world for good on remove(). Its scheduler is an
 * EntityScheduler, which retires tasks once the entity is no longer valid.
 */
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;

/** An entity of the stand-in server. */
public class Entity {

    private final UUID id;
    private volatile Location location;
    private volatile boolean valid = true;

    /** Stand-in joint: an entity at {@code at} (whose world must be set), with a random id. */
    public Entity(Location at) {
        this(at, UUID.randomUUID());
    }

    protected Entity(Location at, UUID id) {
        this.id = id;
        this.location = at.clone();
        at.getWorld().track(this, true);
    }

    /** A copy; moving it does not move the entity. */
    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public UUID getUniqueId() {
        return id;
    }

    /** Takes the entity out of its world; it stays invalid from then on. */
    public void remove() {
        valid = false;
        getWorld().track(this, false);
    }

    public boolean isValid() {
        return valid;
    }

    /** Moves the entity at once, without an event. @return false when it was removed */
    public boolean teleport(Location to) {
        if (!valid) return false;
        World from = getWorld();
        location = to.clone();
        if (from != to.getWorld()) {
            from.track(this, false);
            to.getWorld().track(this, true);
        }
        return true;
    }

    /** The stand-in teleports at once, so the future is already complete. */
    public CompletableFuture<Boolean> teleportAsync(Location to) {
        return CompletableFuture.completedFuture(teleport(to));
    }

    public EntityScheduler getScheduler() {
        return new EntityScheduler(this);
    }
}
