/*
 * Stand-in for Paper's Block: a live view of one position in a World. It holds no block of its
 * own; every read and write goes to the world, so two views of one position always agree and are
 * equal.
 */
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** The block at one world position. */
public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    /** Stand-in joint: made by World.getBlockAt. */
    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public World getWorld() {
        return world;
    }

    public Material getType() {
        return world.getType(x, y, z);
    }

    /** @throws IllegalArgumentException for a material that is not a block */
    public void setType(Material type) {
        world.setType(x, y, z, type);
    }

    public BlockData getBlockData() {
        return world.getBlockData(x, y, z);
    }

    public void setBlockData(BlockData data) {
        setBlockData(data, true);
    }

    /** The stand-in has no physics, so {@code applyPhysics} changes nothing. */
    public void setBlockData(BlockData data, boolean applyPhysics) {
        world.setBlockData(x, y, z, data);
    }

    public BlockState getState() {
        return world.getBlockState(x, y, z);
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    public Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Block o && world == o.world && x == o.x && y == o.y && z == o.z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z);
    }
}
