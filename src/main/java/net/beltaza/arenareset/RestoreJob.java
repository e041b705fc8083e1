/*
 * Restores an arena from a Snapshot by giving ChunkJob RestoreWorkers that read each chunk's saved
 * run-length data in step with the block walk. For each block the next saved id is resolved, and a
 * block is written only when the world's block differs, counting each real change. Unchanged
 * containers can still be emptied, and dropped items and orbs are removed when a part starts. With
 * only, a worker skips its stream ahead to the listed y-ranges, so other layers are neither read
 * nor visited. The callback receives a Result built when the run finishes.
 */
package net.beltaza.arenareset;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.ExperienceOrb;
import org.bukkit.entity.Item;

/**
 * Puts back what the saved arena knows about - in small slices.
 *
 * <p>With {@code only}, each chunk part is walked solely through its listed y-ranges; parts without
 * ranges are skipped and the rest finish as soon as their ranges are done.
 */
public final class RestoreJob extends ChunkJob<RestoreJob.RestoreWorker> {

    /**
     * ok is true exactly when no error was passed; visited counts blocks worked and changed counts
     * blocks actually written.
     */
    public record Result(boolean ok, String error, long visited, long changed, long millis) {
    }

    /** Walks one chunk of the saved arena, jumping straight between a part's changed y-ranges. */
    public static final class RestoreWorker extends Worker {
        /**
         * Kept in step with the worker's position: every block call takes one id, and every jumpTo
         * skips as many ids as the blocks it passes.
         */
        private final Runs.Reader runs;
        /**
         * Inclusive start/end pairs of y values, walked in order; null means the whole part is
         * walked.
         */
        private final int[] ranges;
        /**
         * Index of the current pair's start value within ranges.
         */
        private int range;
        /** Blocks per layer in y - the number of x/z positions of this part. */
        private final long layer;

        RestoreWorker(Cuboid.Part part, byte[] snapshotChunk, int[] ranges) {
            super(part);
            this.runs = new Runs.Reader(snapshotChunk);
            this.ranges = ranges;
            // Example: a part spanning x 0..15 and z 0..15 has 256 blocks per layer.
            this.layer = (long) (part.maxX() - part.minX() + 1) * (part.maxZ() - part.minZ() + 1);

            // Without saved data the worker is done before its first slice, so no block of the
            // part is changed.
            if (snapshotChunk == null) {
                skipRest();
                return;
            }
            if (ranges != null) {
                // An empty or one-value range list, such as newWorker gives a chunk missing from
                // only, leaves nothing to walk.
                if (ranges.length < 2) {
                    skipRest();
                    return;
                }
                // Starts at the first range, clamped to the part's bottom; the reader skips every
                // id below it.
                jumpTo(Math.max(part.minY(), ranges[0]));
            }
        }

        /** Jump straight to {@code y} - the layers in between are skipped instead of read one by one. */
        private void jumpTo(int y) {
            if (y > part.maxY()) {
                skipRest();
                return;
            }
            // The skip is relative to the current y and assumes x and z are at the part's minimum,
            // which holds at construction and when advance calls this. Example: moving from y 64
            // to y 70 with 256-block layers skips 1536 ids.
            if (!runs.skip((long) (y - this.y) * layer)) {
                skipRest();
                return;
            }
            this.y = y;
        }

        @Override
        void advance() {
            super.advance();
            if (ranges == null || done()) return;
            // Once a layer has passed the current range's end, move on to the next range or stop.
            if (x == part.minX() && z == part.minZ() && y > ranges[range + 1]) {
                // Moves to the next start/end pair; if none is left, the part ends.
                range += 2;
                if (range + 1 >= ranges.length) skipRest();
                else jumpTo(ranges[range]);
            }
        }
    }


    private final Snapshot snapshot;
    private final Map<Long, int[]> only;
    private final Set<Material> containers;
    private final boolean clearContainers, removeDrops;
    private final Consumer<Result> callback;

    private final AtomicLong changed = new AtomicLong();
    /**
     * One flag serves both warnings, so once either kind is logged, later missing or short data
     * goes unreported.
     */
    private volatile boolean warnedShort;

    /**
     * @param only     if non-null, only these blocks (chunk key -> y-ranges as start/end pairs) are worked
     *                 through, chunks without an entry are skipped; {@code null} works the whole arena through.
     * @param callback is run once when the job is done, with the outcome.
     */
    public RestoreJob(ArenaResetPlugin plugin, Snapshot snapshot, Map<Long, int[]> only, int parallel,
                      int blocksPerSlice, long budgetNanos, boolean keepLoaded,
                      Set<Material> containers, boolean clearContainers, boolean removeDrops,
                      Consumer<Result> callback) {
        super(plugin, snapshot.box(), parallel, blocksPerSlice, budgetNanos, keepLoaded,
                only == null ? snapshot.box().volume() : ChangeTracker.volume(snapshot.box(), only));
        this.snapshot = snapshot;
        this.only = only;
        this.containers = containers;
        this.clearContainers = clearContainers;
        this.removeDrops = removeDrops;
        this.callback = callback;
    }

    public long changedBlocks() {
        return changed.get();
    }


    @Override
    protected RestoreWorker newWorker(Cuboid.Part part) {
        byte[] chunkData = snapshot.chunk(part.key());
        if (chunkData == null && !warnedShort) {
            warnedShort = true;
            plugin.getLogger().warning("The saved arena has no data for chunk " + part.chunkX() + ","
                    + part.chunkZ() + " - that part of the area is left alone. Save the arena again.");
        }
        int[] partRanges = null;
        // A chunk missing from only gets an empty array, which the worker treats as nothing to do;
        // null is kept only for a whole-area run.
        if (only != null) partRanges = only.getOrDefault(part.key(), new int[0]);
        return new RestoreWorker(part, chunkData, partRanges);
    }

    @Override
    protected void partStarted(World world, RestoreWorker worker) {
        // Dropped items and experience orbs inside the arena are removed.
        if (!removeDrops) return;
        // Only entities in this part's chunk are checked, and box.contains spares those outside
        // the arena.
        for (Entity entity : world.getChunkAt(worker.part.chunkX(), worker.part.chunkZ()).getEntities()) {
            if ((entity instanceof Item || entity instanceof ExperienceOrb)
                    && box.contains(entity.getLocation())) {
                entity.remove();
            }
        }
    }

    @Override
    protected void block(World world, RestoreWorker worker) {
        // The id is read first so the stream stays in step even when the block is then left alone.
        int id = worker.runs.next();
        if (id < 0) {
            // The data runs out early - rather too little restored than a region wiped out.
            if (!warnedShort) {
                warnedShort = true;
                plugin.getLogger().warning("A saved arena ran out of data early in chunk "
                        + worker.part.chunkX() + "," + worker.part.chunkZ()
                        + " - the rest of that chunk is left alone. Save the arena again.");
            }
            worker.skipRest();
            return;
        }
        BlockData saved = snapshot.data(id);
        if (saved == null) return; // unknown id - nothing to place

        int x = worker.x, y = worker.y, z = worker.z;
        // A cheap material check comes first. Full block data is compared only when plain(id) is
        // false; when it is true, a matching material counts as the same block.
        if (world.getType(x, y, z) == saved.getMaterial()) {
            boolean same = snapshot.plain(id) || world.getBlockData(x, y, z).equals(saved);
            if (same) {
                // An unchanged container is still emptied when clearContainers is set and its
                // material is listed.
                if (clearContainers && containers.contains(saved.getMaterial())) empty(world.getBlockAt(x, y, z));
                return;
            }
        }
        // The false argument turns off physics, so neighbours are not updated as each block is
        // placed.
        world.getBlockAt(x, y, z).setBlockData(saved, false);
        changed.incrementAndGet();
    }

    private void empty(Block block) {
        if (block.getState() instanceof Container container) container.getInventory().clear();
    }


    @Override
    protected void finished(String error) {
        // visited comes from the base class's counter and millis from the run's start time.
        callback.accept(new Result(error == null, error, doneBlocks(), changed.get(), runtimeMillis()));
    }
}
