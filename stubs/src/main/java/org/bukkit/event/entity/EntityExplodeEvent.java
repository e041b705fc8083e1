/*
 * Stand-in for Paper's EntityExplodeEvent: an entity (TNT, a creeper) explodes at a location.
 * blockList() is the live list of blocks it will break; handlers may remove blocks to spare them.
 */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.ExplosionResult;
import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity explosion. */
public class EntityExplodeEvent extends EntityEvent implements Cancellable {

    private final List<Block> blocks;
    private final ExplosionResult result;
    private boolean cancelled;

    /** {@code blocks} must be modifiable: handlers remove from it. */
    public EntityExplodeEvent(Entity entity, Location location, List<Block> blocks, float yield,
                              ExplosionResult result) {
        super(entity);
        this.blocks = blocks;
        this.result = result;
    }

    public List<Block> blockList() {
        return blocks;
    }

    public ExplosionResult getExplosionResult() {
        return result;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
