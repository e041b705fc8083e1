/*
 * Stand-in for Paper's BlockState: the state of a block, taken by World.getBlockState (or
 * made by the server for an event's new state), tied to the live Block it came from. Only that
 * Block is kept: no caller reads the state's data.
 */
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

/** The data a block had (or is about to have) at one position. */
public class BlockState {

    private final Block block;

    /** Stand-in joint: the state {@code data} at {@code block}; the data is not kept. */
    public BlockState(Block block, BlockData data) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
