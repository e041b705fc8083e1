/*
 * Stand-in for Paper's BlockFace: four of the six directions, each with its block offset, as
 * Block.getRelative and the piston and bucket events use them.
 */
package org.bukkit.block;

/** A direction; north is -z and east is +x. */
public enum BlockFace {
    EAST(1, 0, 0), WEST(-1, 0, 0), UP(0, 1, 0), DOWN(0, -1, 0);

    private final int modX;
    private final int modY;
    private final int modZ;

    BlockFace(int modX, int modY, int modZ) {
        this.modX = modX;
        this.modY = modY;
        this.modZ = modZ;
    }

    public int getModX() {
        return modX;
    }

    public int getModY() {
        return modY;
    }

    public int getModZ() {
        return modZ;
    }
}
