/*
 * Stand-in for Paper's BlockEvent: the base of the events about one block, holding that block.
 * PluginManager dispatches by exact class, so a handler taking BlockEvent itself gets nothing.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Event;

/** An event about a block. */
public abstract class BlockEvent extends Event {

    private final Block block;

    public BlockEvent(Block block) {
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}
