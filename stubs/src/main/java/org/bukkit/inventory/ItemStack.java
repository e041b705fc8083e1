/*
 * Stand-in for Paper's ItemStack: a material and optional item meta. As on Bukkit, the
 * meta is copied both ways: getItemMeta() hands out a copy to edit, and setItemMeta() stores a
 * copy, so an edit counts only once it is set back. Air has no meta.
 */
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** A stack of items. */
public class ItemStack implements Cloneable {

    private final Material type;
    /** Null until meta is set. */
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    /** A copy to edit (a fresh one when none was set), or null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new ItemMeta() : meta.clone();
    }

    /** Stores a copy; null removes the meta. @return false when the stack is air and cannot hold meta */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type.isAir()) return itemMeta == null;
        meta = itemMeta == null ? null : itemMeta.clone();
        return true;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = meta.clone();
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }
}
