/*
 * Stand-in for Paper's BlockPistonExtendEvent: a piston (the event's block) pushes the listed blocks in
 * a direction; cancelling leaves them all in place.
 */
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A piston extends. */
public class BlockPistonExtendEvent extends Event implements Cancellable {

    private final Block piston;
    private final List<Block> blocks;
    private final BlockFace direction;
    private boolean cancelled;

    public BlockPistonExtendEvent(Block piston, List<Block> blocks, BlockFace direction) {
        this.piston = piston;
        this.blocks = List.copyOf(blocks);
        this.direction = direction;
    }

    public Block getBlock() {
        return piston;
    }

    /** The moved blocks, not modifiable. */
    public List<Block> getBlocks() {
        return blocks;
    }

    public BlockFace getDirection() {
        return direction;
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
