/*
 * The lookup BuildGuard asks on every protected-block event: what an arena's snapshot saved at one
 * position. of() turns the palette strings into a material and a waterlogged flag per index and
 * puts a Runs.Index over each chunk's bytes, keyed like the snapshot with the part geometry of
 * Cuboid.parts(). A lookup finds the position's part, turns x/y/z into the writer's block number
 * and asks the index for the saved id. Built once off the main thread and never changed after, so
 * event threads read it without locks.
 */
package net.beltaza.arenareset;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;

/** One protecting arena's saved build, answering single-block questions without a world. */
public final class BuildIndex {

    /** One chunk column of the box and the jump table over its saved bytes. */
    private record Column(Cuboid.Part part, Runs.Index runs) {
    }

    private final String arena;
    private final Cuboid box;
    private final Map<Long, Column> columns;
    /** Per palette index: the saved material (null when unknown) and whether it was waterlogged. */
    private final Material[] materials;
    private final boolean[] waterlogged;
    private final long bytes;

    private BuildIndex(String arena, Cuboid box, Map<Long, Column> columns, Material[] materials,
                       boolean[] waterlogged, long bytes) {
        this.arena = arena;
        this.box = box;
        this.columns = columns;
        this.materials = materials;
        this.waterlogged = waterlogged;
        this.bytes = bytes;
    }

    /**
     * Indexes a snapshot. Runs off the main thread, so it reads the raw palette strings instead
     * of resolving them into block data.
     */
    public static BuildIndex of(String arena, Snapshot snapshot) {
        int size = snapshot.paletteSize();
        Material[] materials = new Material[size];
        boolean[] waterlogged = new boolean[size];
        for (int i = 0; i < size; i++) {
            // Example: "minecraft:oak_stairs[facing=north,waterlogged=true]" gives OAK_STAIRS and
            // true; "minecraft:stone" gives STONE and false.
            String data = snapshot.paletteAt(i);
            int bracket = data.indexOf('[');
            materials[i] = Material.matchMaterial(bracket < 0 ? data : data.substring(0, bracket));
            waterlogged[i] = bracket >= 0 && data.indexOf("waterlogged=true", bracket) > 0;
        }
        Cuboid box = snapshot.box();
        Map<Long, Column> columns = new HashMap<>();
        // Arrays, map and entries are counted roughly: 8 bytes per palette entry, 64 per column.
        long bytes = 64 + 8L * size;
        for (Cuboid.Part part : box.parts()) {
            byte[] chunk = snapshot.chunk(part.key());
            // A chunk the snapshot lacks protects nothing, as RestoreJob leaves it alone.
            if (chunk == null) continue;
            Runs.Index runs = new Runs.Index(chunk);
            columns.put(part.key(), new Column(part, runs));
            bytes += runs.bytes() + 64;
        }
        return new BuildIndex(arena, box, columns, materials, waterlogged, bytes);
    }

    public String arena() {
        return arena;
    }

    public Cuboid box() {
        return box;
    }

    /** Rough memory footprint in bytes. */
    public long bytes() {
        return bytes;
    }

    public boolean contains(String world, int x, int y, int z) {
        return box.world().equals(world) && inside(x, y, z);
    }

    /** Whether the snapshot saved a block of {@code current}'s material at this position. */
    public boolean original(int x, int y, int z, Material current) {
        int id = savedId(x, y, z);
        return id >= 0 && id < materials.length && materials[id] == current;
    }

    /** Whether the snapshot saved this block with {@code waterlogged=true}. */
    public boolean savedWaterlogged(int x, int y, int z) {
        int id = savedId(x, y, z);
        return id >= 0 && id < waterlogged.length && waterlogged[id];
    }

    private boolean inside(int x, int y, int z) {
        return x >= box.minX() && x <= box.maxX() && y >= box.minY() && y <= box.maxY()
                && z >= box.minZ() && z <= box.maxZ();
    }

    /** The saved palette index at a position, or -1 outside the box or the saved data. */
    private int savedId(int x, int y, int z) {
        // Outside the box a position would alias another block of its chunk's part.
        if (!inside(x, y, z)) return -1;
        Column column = columns.get(Cuboid.key(x >> 4, z >> 4));
        if (column == null) return -1;
        Cuboid.Part part = column.part();
        // The writer walked x, then z, then y. Example: in a part of x 10..15 (width 6) and z 0..15
        // (layer 96) starting at y 60, block (12, 61, 3) is number 96 + 3 * 6 + 2 = 116.
        int width = part.maxX() - part.minX() + 1;
        int layer = width * (part.maxZ() - part.minZ() + 1);
        return column.runs().at((y - part.minY()) * layer + (z - part.minZ()) * width + (x - part.minX()));
    }
}
