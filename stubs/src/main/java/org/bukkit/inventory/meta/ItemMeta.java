/*
 * Stand-in for Paper's ItemMeta: the display name, lore and persistent data of an item stack.
 * ItemStack hands out and stores copies; clone() copies the lore and the data container too.
 */
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.persistence.PersistentDataContainer;

/** Extra data of an item stack. */
public class ItemMeta implements Cloneable {

    private String displayName;
    private List<String> lore;
    private PersistentDataContainer data = new PersistentDataContainer();

    /** Stand-in joint: empty meta, as ItemStack.getItemMeta hands out for a plain stack. */
    public ItemMeta() {
    }

    /** The name, or "" when none is set. */
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    public void setDisplayName(String name) {
        displayName = name;
    }

    /** A copy of the lore, or null when none is set. */
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    /** Null removes the lore. */
    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : new ArrayList<>(lore);
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.setLore(lore);
            copy.data = new PersistentDataContainer();
            data.copyTo(copy.data, true);
            return copy;
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }
}
