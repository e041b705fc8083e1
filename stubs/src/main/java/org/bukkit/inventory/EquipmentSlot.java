/*
 * Stand-in for Paper's EquipmentSlot: the slot an interaction came from; events name the hand
 * that acted, and the stand-in's player has only the main hand.
 */
package org.bukkit.inventory;

/** Where an item is held or worn. */
public enum EquipmentSlot {
    HAND
}
