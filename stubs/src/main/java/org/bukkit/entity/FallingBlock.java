/*
 * Stand-in for Paper's FallingBlock: a falling sand-like block, made by a test so that it can
 * fire EntityChangeBlockEvent for it. The build guard lets these through.
 */
package org.bukkit.entity;

import org.bukkit.Location;

/** A falling block. */
public class FallingBlock extends Entity {

    /** Stand-in joint: a falling block at {@code at}. */
    public FallingBlock(Location at) {
        super(at);
    }
}
