/*
 * Stand-in for Paper's Item: a dropped item stack lying in the world, made by World.dropItem.
 */
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.inventory.ItemStack;

/** A dropped item. */
public class Item extends Entity {

    private final ItemStack stack;

    /** Stand-in joint: made by World.dropItem, which passes its own copy of the stack. */
    public Item(Location at, ItemStack stack) {
        super(at);
        this.stack = stack;
    }

    /** A copy of the stack lying there. */
    public ItemStack getItemStack() {
        return stack.clone();
    }
}
