/*
 * Stand-in for Paper's BlockFadeEvent: a block is about to fade (ice melting, fire going out) into
 * its new state; cancelling keeps the old block.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

/** A block fades. */
public class BlockFadeEvent extends BlockEvent implements Cancellable {

    private boolean cancelled;

    public BlockFadeEvent(Block block, BlockState newState) {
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
