/*
 * Stand-in for Paper's Chunk: a view of one 16x16 column of a World, equal to any other view of
 * the same column. Its entities are looked up in the world each time they are asked for.
 */
package org.bukkit;

import java.util.Objects;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** A chunk by its chunk coordinates (block coordinate >> 4). */
public class Chunk {

    private final World world;
    private final int x;
    private final int z;

    Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public World getWorld() {
        return world;
    }

    /** The non-player entities standing in this chunk. Example: an item at x = -1 lies in chunk x -1. */
    public Entity[] getEntities() {
        return world.getEntities().stream()
                .filter(entity -> !(entity instanceof Player))
                .filter(entity -> entity.getLocation().getBlockX() >> 4 == x
                        && entity.getLocation().getBlockZ() >> 4 == z)
                .toArray(Entity[]::new);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Chunk o && world == o.world && x == o.x && z == o.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, z);
    }
}
