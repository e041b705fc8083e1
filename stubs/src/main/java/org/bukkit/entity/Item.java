/*
 * Stand-in for Paper's Item: a dropped item stack lying in the world, made by World.dropItem.
 */
package org.bukkit.entity;

import org.bukkit.Location;

/** A dropped item. */
public class Item extends Entity {

    /** Stand-in joint: made by World.dropItem; nothing reads the stack, so it is not kept. */
    public Item(Location at) {
        super(at);
    }
}
