/*
 * Stand-in for Paper's PlayerInventory: a player's 36 slots, where slot 0 stands for the held item
 * (the stand-in has no hotbar selection, armour or off hand).
 */
package org.bukkit.inventory;

import org.bukkit.Material;

/** The inventory of a player. */
public class PlayerInventory extends Inventory {

    /** Stand-in joint: made by Player. */
    public PlayerInventory() {
        super(36);
    }

    /** The held stack; an air stack when the hand is empty, as on Bukkit. */
    public ItemStack getItemInMainHand() {
        ItemStack held = getItem(0);
        return held == null ? new ItemStack(Material.AIR) : held;
    }
}
