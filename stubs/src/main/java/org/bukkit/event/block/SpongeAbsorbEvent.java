/*
 * Stand-in for Paper's SpongeAbsorbEvent: a sponge is about to dry the listed blocks. getBlocks()
 * is the live list; handlers remove the states of blocks that must keep their water.
 */
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

/** A sponge absorbs water. */
public class SpongeAbsorbEvent extends BlockEvent implements Cancellable {

    private final List<BlockState> blocks;
    private boolean cancelled;

    /** {@code blocks} must be modifiable: handlers remove from it. */
    public SpongeAbsorbEvent(Block sponge, List<BlockState> blocks) {
        super(sponge);
        this.blocks = blocks;
    }

    public List<BlockState> getBlocks() {
        return blocks;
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
