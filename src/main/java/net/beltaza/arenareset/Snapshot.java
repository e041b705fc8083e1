/*
 * Stores one arena's saved region as a palette of block-data strings plus packed bytes per chunk,
 * keyed by a long chunk key. Builder collects palette indices and chunk bytes while capturing, and
 * build stamps the current time. write serializes everything into a gzip-compressed temp file and
 * then replaces the target. read parses it back after checking the magic number and the version.
 * resolve must run once before data is used, because data reads the resolved array; paletteAt and
 * plain work on the raw strings at any time.
 */
package net.beltaza.arenareset;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;

/**
 * The snapshot of one arena: its block types once as a palette, then every
 * stored chunk as packed bytes.
 *
 * <p>{@code read} only fills the palette strings and the chunk bytes; turning
 * the palette into {@link BlockData} happens separately in {@link #resolve}.
 *
 * <p><b>Format</b> (all big-endian, behind one {@code GZIP} layer):
 * <pre>
 *   int MAGIC  "SKAR", byte VERSION
 *   UTF world, int minX minY minZ maxX maxY maxZ
 *   long savedAt, long blockCount
 *   int paletteSize, paletteSize x UTF blockdata-string
 *   int chunkCount, chunkCount x ( int chunkX, int chunkZ, int length, bytes )
 * </pre>
 */
public final class Snapshot {

    private static final int MAGIC = 0x534B4152; // "SKAR"
    private static final int VERSION = 1;
    public static final String SUFFIX = ".skarena";

    /**
     * Region written to the file as the world name followed by the min and max corners.
     */
    private final Cuboid box;
    private final String[] palette;            // BlockData strings
    /**
     * The constructor keeps the map it is given without copying it.
     */
    private final Map<Long /*chunk key*/, byte[]> chunks;
    /**
     * Sum of the counts passed to Builder.put, or the value read from the file; it is never
     * recounted from the chunk bytes.
     */
    private final long blocks;
    /**
     * Milliseconds from System.currentTimeMillis at build time, carried unchanged through write
     * and read.
     */
    private final long savedAt;

    /**
     * Volatile so that the array assigned by resolve is visible to other threads that call data.
     */
    private volatile BlockData[] resolved;     // set once by resolve()

    private Snapshot(Cuboid box, String[] palette, Map<Long, byte[]> chunks,
                     long blocks, long savedAt) {
        this.box = box;
        this.palette = palette;
        this.chunks = chunks;
        this.blocks = blocks;
        this.savedAt = savedAt;
    }

    public Cuboid box() { return box; }
    public long blocks() { return blocks; }
    public long savedAt() { return savedAt; }
    public int paletteSize() { return palette.length; }

    /** The packed bytes of one chunk, or {@code null} if none is stored. */
    public byte[] chunk(long key) { return chunks.get(key); }

    /**
     * Turns the palette into real block datas.
     *
     * <p>A string Bukkit does not know is <i>logged and replaced with air</i>,
     * never thrown. The returned count is the number of such entries.
     *
     * <p>Calling it again once resolved changes nothing and returns 0.
     */
    public int resolve(Logger logger) {
        if (resolved != null) return 0;
        BlockData[] out = new BlockData[palette.length];
        // One air instance is shared by every entry that fails to parse.
        BlockData air = Bukkit.createBlockData(Material.AIR);
        int failed = 0;
        for (int i = 0; i < palette.length; i++) {
            try {
                // Bukkit.createBlockData throws IllegalArgumentException for a string it cannot
                // parse, which is the only failure handled here.
                out[i] = Bukkit.createBlockData(palette[i]);
            } catch (IllegalArgumentException e) {
                logger.warning("Unknown block '" + palette[i]
                        + "' in a saved arena - it is restored as air.");
                out[i] = air;
                failed++;
            }
        }
        // Assigned only after the loop, so a partly filled array is never published.
        resolved = out;
        return failed;
    }

    /**
     * The palette string as written, or {@code null} outside the palette.
     * Works before {@link #resolve} has run.
     */
    public String paletteAt(int i) {
        return i >= 0 && i < palette.length ? palette[i] : null;
    }

    /** The resolved block data, or {@code null} outside 0..{@link #paletteSize()}. */
    public BlockData data(int i) {
        return i >= 0 && i < resolved.length ? resolved[i] : null;
    }

    /** Whether a palette entry carries no block-state brackets. */
    public boolean plain(int i) {
        // "minecraft:stone" gives true and "minecraft:oak_stairs[facing=north]" gives false; an
        // index outside the palette gives false.
        return i >= 0 && i < palette.length && palette[i].indexOf('[') < 0;
    }

    /**
     * Collects a palette and chunks before a Snapshot exists; index hands out the numbers that the
     * chunk bytes refer to.
     */
    public static final class Builder {
        private final Cuboid box;
        /**
         * LinkedHashMap keeps insertion order, so the key order equals the index order that build
         * turns into the array.
         */
        private final Map<String, Integer> palette = new LinkedHashMap<>();
        private final Map<Long, byte[]> chunks = new HashMap<>();
        private long blocks;

        public Builder(Cuboid box) { this.box = box; }

        /**
         * Repeated strings reuse their index: index("a") is 0, index("b") is 1, and index("a")
         * again is 0; build then yields ["a", "b"].
         */
        public int index(String data) {
            Integer known = palette.get(data);
            if (known != null) return known;
            int added = palette.size();
            palette.put(data, added);
            return added;
        }

        /**
         * A repeated key replaces the stored bytes, while count is still added to the running
         * total.
         */
        public void put(long key, byte[] bytes, long count) {
            chunks.put(key, bytes);
            blocks += count;
        }

        public Snapshot build() {
            return new Snapshot(box, palette.keySet().toArray(new String[0]),
                    chunks, blocks, System.currentTimeMillis());
        }
    }

    // --- I/O -------------------------------------------------------------

    public void write(File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null) parent.mkdirs();
        // Write to a temp file first, so a crash mid-write cannot leave a
        // truncated arena behind.
        File temp = new File(target.getParentFile(), target.getName() + ".tmp");
        // Try-with-resources closes the stream before the rename, which flushes the buffer and
        // writes the gzip trailer.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(
                new BufferedOutputStream(new FileOutputStream(temp), 65536)))) {
            out.writeInt(MAGIC);
            out.writeByte(VERSION);
            // writeUTF uses a two-byte length prefix, so a string longer than 65535 encoded bytes
            // throws UTFDataFormatException.
            out.writeUTF(box.world());
            out.writeInt(box.minX()); out.writeInt(box.minY()); out.writeInt(box.minZ());
            out.writeInt(box.maxX()); out.writeInt(box.maxY()); out.writeInt(box.maxZ());
            out.writeLong(savedAt);
            out.writeLong(blocks);
            out.writeInt(palette.length);
            for (String entry : palette) out.writeUTF(entry);
            out.writeInt(chunks.size());
            // HashMap iteration order is unspecified, but read re-keys every entry, so the order
            // in the file does not matter.
            for (Map.Entry<Long, byte[]> chunk : chunks.entrySet()) {
                // The key is split into its high and low 32 bits. read rebuilds it with
                // Cuboid.key(cx, cz), so the file only round-trips while that method puts cx in
                // the high half and cz in the low half.
                out.writeInt((int) (chunk.getKey() >> 32));
                out.writeInt((int) chunk.getKey().longValue());
                out.writeInt(chunk.getValue().length);
                out.write(chunk.getValue());
            }
        }
        // The old target is deleted first because File.renameTo can fail when the destination
        // exists. If the rename then fails, the data survives only in the temp file.
        if (target.exists() && !target.delete()) {
            throw new IOException("could not replace " + target.getName());
        }
        if (!temp.renameTo(target)) {
            throw new IOException("could not rename " + temp.getName());
        }
    }

    public static Snapshot read(File source) throws IOException {
        try (DataInputStream in = new DataInputStream(new GZIPInputStream(
                new BufferedInputStream(new FileInputStream(source), 65536)))) {
            // The magic number is checked first, so a foreign or corrupt file fails before any
            // sizes are trusted.
            if (in.readInt() != MAGIC) {
                throw new IOException(source.getName() + " is not an SKArenaReset snapshot");
            }
            // readByte is signed and is compared against VERSION as written.
            int version = in.readByte();
            if (version != VERSION) {
                throw new IOException(source.getName() + " was written by format version "
                        + version + ", this plugin reads " + VERSION);
            }
            String world = in.readUTF();
            // Java evaluates arguments from left to right, so the six ints are consumed in the
            // order write produced them.
            Cuboid box = new Cuboid(world, in.readInt(), in.readInt(), in.readInt(),
                    in.readInt(), in.readInt(), in.readInt());
            long savedAt = in.readLong();
            long blocks = in.readLong();
            // A negative size from a damaged file throws NegativeArraySizeException here.
            String[] palette = new String[in.readInt()];
            for (int i = 0; i < palette.length; i++) palette[i] = in.readUTF();
            int chunkCount = in.readInt();
            // Twice the count keeps the map below its 0.75 load factor, so no rehash is needed;
            // 100 chunks give a capacity of 200, and 0 chunks give 16.
            Map<Long, byte[]> chunks = new HashMap<>(Math.max(16, chunkCount * 2));
            for (int i = 0; i < chunkCount; i++) {
                int cx = in.readInt();
                int cz = in.readInt();
                byte[] bytes = new byte[in.readInt()];
                // readFully throws EOFException if the file ends before the declared length.
                in.readFully(bytes);
                chunks.put(Cuboid.key(cx, cz), bytes);
            }
            return new Snapshot(box, palette, chunks, blocks, savedAt);
        }
    }
}
