/*
 * Saves an arena by giving ChunkJob CaptureWorkers that read every block of their part. Each
 * block's data string gets its palette index from one shared Snapshot.Builder, and the index goes
 * into the worker's own Runs.Writer in the walk order RestoreJob's reader and Runs.Index read back.
 * A finished part hands its bytes to the builder. When the run ends the snapshot is built, written
 * off the main thread, and the callback gets a Result on the main thread; a failed run writes
 * nothing, so the old snapshot file stays.
 */
package net.beltaza.arenareset;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import net.beltaza.arenareset.lib.platform.Scheduler;

import org.bukkit.World;

/**
 * Reads an arena's box into its snapshot file - in small slices, like {@link RestoreJob}.
 *
 * <p>Slices of different parts may run on several region threads at once, so the builder they
 * share is only touched under its own lock.
 */
public final class CaptureJob extends ChunkJob<CaptureJob.CaptureWorker> {

    /**
     * ok is true exactly when the file was written; palette counts distinct block states and
     * fileBytes is the written file's size.
     */
    public record Result(boolean ok, String error, long blocks, int palette, long fileBytes, long millis) {
    }

    /** Walks one part and keeps its ids as runs until the part is done. */
    static final class CaptureWorker extends Worker {
        private final Runs.Writer runs = new Runs.Writer();
        private long blocks;

        CaptureWorker(Cuboid.Part part) {
            super(part);
        }
    }


    private final File file;
    private final Consumer<Result> callback;
    /** Shared by every worker; guarded by its own monitor. */
    private final Snapshot.Builder builder;

    /** @param callback is run once on the main thread when the job is done, with the outcome. */
    public CaptureJob(ArenaResetPlugin plugin, Cuboid box, File file, int blocksPerSlice, long budgetNanos,
                      boolean keepLoaded, Consumer<Result> callback) {
        super(plugin, box, plugin.settings().parallelChunks(), blocksPerSlice, budgetNanos, keepLoaded);
        this.file = file;
        this.callback = callback;
        this.builder = new Snapshot.Builder(box);
    }


    @Override
    protected CaptureWorker newWorker(Cuboid.Part part) {
        return new CaptureWorker(part);
    }

    @Override
    protected void block(World world, CaptureWorker worker) {
        String data = world.getBlockData(worker.x, worker.y, worker.z).getAsString();
        int id;
        // Two parts meeting a new block state at once must not both be handed the next index.
        synchronized (builder) {
            id = builder.index(data);
        }
        worker.runs.add(id);
        worker.blocks++;
    }

    @Override
    protected void partFinished(World world, CaptureWorker worker) {
        byte[] bytes = worker.runs.finish();
        synchronized (builder) {
            builder.put(worker.part.key(), bytes, worker.blocks);
        }
    }

    @Override
    protected void finished(String error) {
        if (error != null) {
            fail(error);
            return;
        }
        Snapshot snapshot;
        synchronized (builder) {
            snapshot = builder.build();
        }
        // Compressing and writing a large arena takes a while, so it leaves the main thread.
        Scheduler.async(plugin, () -> {
            try {
                snapshot.write(file);
            } catch (IOException | RuntimeException failure) {
                // Snapshot.write fills a temp file first, so a failure here leaves the old file.
                fail(failure.getMessage() == null ? failure.toString() : failure.getMessage());
                return;
            }
            Result result = new Result(true, null, snapshot.blocks(), snapshot.paletteSize(),
                    file.length(), runtimeMillis());
            Scheduler.global(plugin, () -> callback.accept(result));
        });
    }

    private void fail(String error) {
        // Also on the main thread, even when start found no world and ends at once: the caller
        // registers the job before start, and the callback then finds it registered.
        Result result = new Result(false, error, doneBlocks(), 0, 0, runtimeMillis());
        Scheduler.global(plugin, () -> callback.accept(result));
    }
}
