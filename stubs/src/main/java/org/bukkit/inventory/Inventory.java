/*
 * Stand-in for Paper's Inventory: a fixed number of slots, each empty (null) or holding a stack.
 * Stacks are copied in; getItem hands out the stored stack. addItem puts each stack into the first
 * empty slot (the stand-in does not merge stacks) and returns what did not fit.
 */
package org.bukkit.inventory;

import java.util.Arrays;
import java.util.HashMap;

/** The slots of a container block or of a player. */
public class Inventory {

    private final ItemStack[] slots;

    /** Stand-in joint: an empty inventory of {@code size} slots. */
    public Inventory(int size) {
        slots = new ItemStack[size];
    }

    /** The stack in a slot, or null when it is empty. */
    public ItemStack getItem(int index) {
        return slots[index];
    }

    /** Null or air empties the slot. */
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    /** @return the index of the first empty slot, or -1 when every slot is taken */
    public int firstEmpty() {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) return i;
        }
        return -1;
    }

    /**
     * Puts each stack into the first empty slot. Example: two stacks into a full inventory give
     * {0=first, 1=second}, keyed by their position in the arguments.
     */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int free = firstEmpty();
            if (free < 0) left.put(i, items[i]);
            else setItem(free, items[i]);
        }
        return left;
    }

    public boolean isEmpty() {
        return Arrays.stream(slots).allMatch(slot -> slot == null);
    }

    public void clear() {
        Arrays.fill(slots, null);
    }
}
