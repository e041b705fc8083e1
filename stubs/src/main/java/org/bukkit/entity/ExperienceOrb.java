/*
 * Stand-in for Paper's ExperienceOrb: an orb lying in the world, made by World.spawn. Resets
 * remove orbs inside an arena together with dropped items.
 */
package org.bukkit.entity;

import org.bukkit.Location;

/** An experience orb. */
public class ExperienceOrb extends Entity {

    /** Stand-in joint: made by World.spawn(location, ExperienceOrb.class). */
    public ExperienceOrb(Location at) {
        super(at);
    }
}
