/*
 * Stand-in for Paper's BlockBurnEvent: fire is about to destroy a block; cancelling keeps it.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A block burns away. */
public class BlockBurnEvent extends Event implements Cancellable {

    private final Block block;
    private boolean cancelled;

    public BlockBurnEvent(Block block, Block ignitingBlock) {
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
