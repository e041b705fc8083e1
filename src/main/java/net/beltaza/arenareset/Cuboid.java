/*
 * The value type of one arena's box: a world name and inclusive min/max block corners. between
 * builds it from two wand corners, clampTo cuts it to a world's build height, and contains answers
 * whether a location lies inside. parts splits it into one Part per chunk column, which ChunkJob
 * walks and BuildIndex looks blocks up in; key packs a chunk position into the long that Snapshot
 * stores each chunk's bytes under.
 */
package net.beltaza.arenareset;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * An arena's box in one world, corners inclusive and sorted (min &lt;= max on every axis).
 *
 * <p>Only the world's name is kept, so a box outlives its world being unloaded.
 */
public record Cuboid(String world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

    /**
     * The box's share of one chunk column: clipped to the box in x and z, over the box's whole
     * height. RestoreWorker's layer size and its jumps in y rely on every part spanning minY..maxY.
     */
    public record Part(int chunkX, int chunkZ, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {

        /** The chunk key this part's bytes are stored under in a Snapshot. */
        public long key() {
            return Cuboid.key(chunkX, chunkZ);
        }

        /** The middle of the part - where ChunkJob schedules its slices. */
        public Location center(World world) {
            return middle(world, minX, minY, minZ, maxX, maxY, maxZ);
        }
    }

    /** The box spanning two corners, in the first corner's world; each axis is sorted. */
    public static Cuboid between(Location a, Location b) {
        // Block coordinates floor, so a corner at x -0.5 lies in block -1.
        return new Cuboid(a.getWorld().getName(),
                Math.min(a.getBlockX(), b.getBlockX()), Math.min(a.getBlockY(), b.getBlockY()),
                Math.min(a.getBlockZ(), b.getBlockZ()),
                Math.max(a.getBlockX(), b.getBlockX()), Math.max(a.getBlockY(), b.getBlockY()),
                Math.max(a.getBlockZ(), b.getBlockZ()));
    }

    /**
     * The long chunk key: chunk x in the high 32 bits, chunk z in the low 32. Snapshot.write
     * splits it back that way. Example: (1, -1) gives 0x00000001_FFFFFFFF.
     */
    public static long key(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    public long volume() {
        // Widened before multiplying: 2000 x 384 x 2000 blocks overflow an int.
        return (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
    }

    /** x by y by z, e.g. "12x5x9". */
    public String size() {
        return (maxX - minX + 1) + "x" + (maxY - minY + 1) + "x" + (maxZ - minZ + 1);
    }

    /** Chunk columns the box touches. Example: x 10..20 and z 0..5 touch chunks 0 and 1 in x: 2. */
    public int chunkCount() {
        // >> 4 floors for negative coordinates too: x -1 lies in chunk -1.
        return ((maxX >> 4) - (minX >> 4) + 1) * ((maxZ >> 4) - (minZ >> 4) + 1);
    }

    /** Whether the location is in this box's world and its block lies inside. */
    public boolean contains(Location location) {
        World in = location.getWorld();
        if (in == null || !in.getName().equals(world)) return false;
        int x = location.getBlockX(), y = location.getBlockY(), z = location.getBlockZ();
        return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    /** The box with y cut to the world's build height (min height .. max height - 1). */
    public Cuboid clampTo(World in) {
        int low = in.getMinHeight(), high = in.getMaxHeight() - 1;
        // Both ends are clamped into the range, so a box wholly above the world shrinks to its top
        // layer instead of turning inside out. Example: y -100..400 becomes -64..319.
        return new Cuboid(world, minX, Math.max(low, Math.min(high, minY)), minZ,
                maxX, Math.max(low, Math.min(high, maxY)), maxZ);
    }

    /** The middle of the box as a location in {@code in}. */
    public Location center(World in) {
        return middle(in, minX, minY, minZ, maxX, maxY, maxZ);
    }

    /** One part per chunk column the box touches, chunk x outer, chunk z inner. */
    public List<Part> parts() {
        List<Part> parts = new ArrayList<>(chunkCount());
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) {
            for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) {
                // Example: a box over x 10..20 gives chunk 0 the x range 10..15 and chunk 1 the
                // range 16..20.
                parts.add(new Part(cx, cz, Math.max(minX, cx << 4), minY, Math.max(minZ, cz << 4),
                        Math.min(maxX, (cx << 4) + 15), maxY, Math.min(maxZ, (cz << 4) + 15)));
            }
        }
        return parts;
    }

    private static Location middle(World in, int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // Block max corners are inclusive, so the far face is at max + 1. Example: x 0..15 gives 8.0.
        return new Location(in, (minX + maxX + 1) / 2.0, (minY + maxY + 1) / 2.0, (minZ + maxZ + 1) / 2.0);
    }
}
