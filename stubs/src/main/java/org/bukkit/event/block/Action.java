/*
 * Stand-in for Paper's Action: what a PlayerInteractEvent was, a left or right click on a block.
 */
package org.bukkit.event.block;

/** The kind of a player interaction. */
public enum Action {
    LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK
}
