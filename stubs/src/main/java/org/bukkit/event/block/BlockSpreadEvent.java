/*
 * Stand-in for Paper's BlockSpreadEvent: a block spreads from a source (fire, grass, mushrooms)
 * into the event's block.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;

/** A block spreads. */
public class BlockSpreadEvent extends BlockFormEvent {

    public BlockSpreadEvent(Block block, Block source, BlockState newState) {
        super(block, newState);
    }
}
