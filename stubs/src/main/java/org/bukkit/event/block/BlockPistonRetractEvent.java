/*
 * Stand-in for Paper's BlockPistonRetractEvent: a piston (the event's block) pulls the listed blocks in
 * a direction; cancelling leaves them all in place.
 */
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/** A piston retracts. */
public class BlockPistonRetractEvent extends BlockPistonEvent {

    private final List<Block> blocks;

    public BlockPistonRetractEvent(Block piston, List<Block> blocks, BlockFace direction) {
        super(piston, direction);
        this.blocks = List.copyOf(blocks);
    }

    /** The moved blocks, not modifiable. */
    public List<Block> getBlocks() {
        return blocks;
    }
}
