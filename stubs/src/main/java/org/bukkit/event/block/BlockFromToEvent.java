/*
 * Stand-in for Paper's BlockFromToEvent: liquid (or a dragon egg) moves from the event's block into
 * toBlock; cancelling stops the flow.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

/** A liquid flows. */
public class BlockFromToEvent extends BlockEvent implements Cancellable {

    private final Block toBlock;
    private boolean cancelled;

    public BlockFromToEvent(Block block, Block toBlock) {
        super(block);
        this.toBlock = toBlock;
    }

    public Block getToBlock() {
        return toBlock;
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
