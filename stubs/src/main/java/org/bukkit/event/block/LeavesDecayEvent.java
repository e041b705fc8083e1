/*
 * Stand-in for Paper's LeavesDecayEvent: leaves far from any log are about to vanish; cancelling
 * keeps them.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** Leaves decay. */
public class LeavesDecayEvent extends BlockEvent implements Cancellable {

    private boolean cancelled;

    public LeavesDecayEvent(Block block) {
        super(block);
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
