/*
 * Stand-in for Paper's ExperienceOrb: an orb lying in the world. Resets remove orbs inside an
 * arena together with dropped items. The stand-in makes none, so it is only a type to test for.
 */
package org.bukkit.entity;

/** An experience orb. */
public interface ExperienceOrb {
}
