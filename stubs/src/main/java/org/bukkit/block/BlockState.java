/*
 * Stand-in for Paper's BlockState: a snapshot of a block's data, taken by World.getBlockState (or
 * made by the server for an event's new state), tied to the live Block it came from. Changing the
 * world later does not change the snapshot.
 */
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** The data a block had (or is about to have) at one position. */
public class BlockState {

    private final Block block;
    private final BlockData data;

    /** Stand-in joint: the state {@code data} at {@code block}; the data is copied. */
    public BlockState(Block block, BlockData data) {
        this.block = block;
        this.data = data.clone();
    }

    public Block getBlock() {
        return block;
    }

    public Material getType() {
        return data.getMaterial();
    }

    public BlockData getBlockData() {
        return data.clone();
    }

    public Location getLocation() {
        return block.getLocation();
    }

    public int getX() {
        return block.getX();
    }

    public int getY() {
        return block.getY();
    }

    public int getZ() {
        return block.getZ();
    }

    public World getWorld() {
        return block.getWorld();
    }
}
