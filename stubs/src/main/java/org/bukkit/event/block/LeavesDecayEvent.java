/*
 * Stand-in for Paper's LeavesDecayEvent: leaves far from any log are about to vanish; cancelling
 * keeps them.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** Leaves decay. */
public class LeavesDecayEvent extends Event implements Cancellable {

    private final Block block;
    private boolean cancelled;

    public LeavesDecayEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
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
