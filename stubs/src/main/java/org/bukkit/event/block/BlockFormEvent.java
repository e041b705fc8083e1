/*
 * Stand-in for Paper's BlockFormEvent: a block forms by itself (snow falls, ice freezes, lava meets
 * water). A subclass of BlockGrowEvent as on Paper, but handlers of BlockGrowEvent do not get it.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/** A block forms. */
public class BlockFormEvent extends BlockGrowEvent {

    public BlockFormEvent(Block block, BlockState newState) {
        super(block, newState);
    }
}
