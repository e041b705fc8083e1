/*
 * Stand-in for Paper's BlockState: the state of a block, taken by World.getBlockState (or
 * made by the server for an event's new state), tied to the live Block it came from. Only that
 * Block is kept: no caller reads the state's data.
 */
package org.bukkit.block;

/** The data a block had (or is about to have) at one position. */
public class BlockState {

    private final Block block;

    /** Stand-in joint: the state at {@code block}. */
    public BlockState(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
