/*
 * Stand-in for Paper's Container: the state of a block that holds items (chest, barrel, hopper,
 * furnace, ...). Its inventory is the live one the World keeps for that position.
 */
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/** A block state with an inventory. */
public class Container extends BlockState {

    private final Inventory inventory;

    /** Stand-in joint: made by World.getBlockState for container materials. */
    public Container(Block block, Inventory inventory) {
        super(block);
        this.inventory = inventory;
    }

    /** The live inventory: clearing it empties the block in the world. */
    public Inventory getInventory() {
        return inventory;
    }
}
