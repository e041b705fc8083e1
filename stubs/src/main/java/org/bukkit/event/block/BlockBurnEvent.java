/*
 * Stand-in for Paper's BlockBurnEvent: fire is about to destroy a block; cancelling keeps it.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A block burns away. */
public class BlockBurnEvent extends BlockEvent implements Cancellable {

    private boolean cancelled;

    public BlockBurnEvent(Block block, Block ignitingBlock) {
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
