/*
 * Stand-in for Paper's FallingBlock: a falling sand-like block, made by World.spawn, so the
 * server can fire EntityChangeBlockEvent for it. The build guard lets these through.
 */
package org.bukkit.entity;

import org.bukkit.Location;

/** A falling block. */
public class FallingBlock extends Entity {

    /** Stand-in joint: made by World.spawn(location, FallingBlock.class). */
    public FallingBlock(Location at) {
        super(at);
    }
}
