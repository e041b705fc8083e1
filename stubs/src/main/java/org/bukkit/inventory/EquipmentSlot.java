/*
 * Stand-in for Paper's EquipmentSlot: the slots an interaction can come from; events name the hand
 * that acted.
 */
package org.bukkit.inventory;

/** Where an item is held or worn. */
public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD
}
