/*
 * Stand-in for Paper's BlockGrowEvent: a block is about to grow (crops, sugar cane) into its new
 * state; cancelling keeps the old block.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

/** A block grows. */
public class BlockGrowEvent extends BlockEvent implements Cancellable {

    private boolean cancelled;

    public BlockGrowEvent(Block block, BlockState newState) {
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
