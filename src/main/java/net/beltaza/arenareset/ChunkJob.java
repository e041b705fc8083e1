/*
 * Walks an arena's chunk parts in time-limited slices and hands each block to a subclass. start
 * resolves the world once, may pin every part's chunk with plugin tickets, then pump hands up to
 * parallel parts to workers. Each slice runs on the thread the scheduler picks for the part's
 * centre. It processes blocks until its count or nanosecond budget runs out, then reschedules the
 * same worker or frees its slot and calls pump again. The queue, active count and ended flag
 * change only under the instance lock, while progress fields and cancelled are read across
 * threads. The run ends through end, which releases the tickets and calls finished.
 */
package net.beltaza.arenareset;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import net.beltaza.arenareset.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * The shared scaffold of every area operation: work through the arena's chunk parts with a {@link Worker},
 * a few blocks per slice, each slice scheduled at the part's location.
 *
 * <p>A worker holds its position between slices, so a part may take as many slices as it needs. The
 * operations differ in what they do with a block, plus an optional hook when a part starts or finishes.
 *
 * <p>One instance is one run. Cancelling ends it after the current slice and then calls
 * {@link #finished(String)} once.
 */
public abstract class ChunkJob<W extends ChunkJob.Worker> {

    /** One part of the work: runs through the area's part plane by plane, but may pause in between. */
    public static class Worker {
        public final Cuboid.Part part;
        /**
         * The block worked next; it starts at the part's minimum corner and only advance moves it,
         * so a subclass reading it inside block sees the block being worked.
         */
        public int x, y, z;
        /**
         * Cleared by slice just before partStarted, so the start hook runs once although a part
         * may take many slices.
         */
        boolean first = true;
        private boolean done;

        protected Worker(Cuboid.Part part) {
            this.part = part;
            x = part.minX();
            y = part.minY();
            z = part.minZ();
        }

        /** True once the part is fully worked through. */
        public boolean done() {
            return done;
        }

        /** Give up on the rest of this part - nothing is moved any further. */
        protected void skipRest() {
            done = true;
        }

        /** Move to the next block, X first, then Z, then Y. */
        void advance() {
            // Example: in a part spanning x 0..15 and z 0..15, from (15, y, 15) x wraps to 0, z
            // wraps to 0 and y grows by one; past maxY the worker is marked done with y left one
            // above maxY.
            if (++x <= part.maxX()) return;
            x = part.minX();
            if (++z <= part.maxZ()) return;
            z = part.minZ();
            if (++y > part.maxY()) done = true;
        }
    }


    protected final ArenaResetPlugin plugin;
    protected final Cuboid box;
    /**
     * Parts not yet given to a worker; polled only inside the synchronized block of pump.
     */
    private final Deque<Cuboid.Part> queue;
    private final int parallel, blocksPerSlice;
    /**
     * Per-slice time limit; it is checked only every 64 blocks, so a slice can run past it by up
     * to 63 block calls.
     */
    private final long budgetNanos;
    private final boolean keepLoaded;

    private final long total;
    /**
     * Blocks worked so far, added from region threads and read by percent and doneBlocks.
     */
    private final AtomicLong done = new AtomicLong();
    /**
     * Refreshed at the end of every slice that found its chunk loaded.
     */
    private volatile long lastProgress = System.currentTimeMillis();
    private volatile String waitingFor = "";
    private final long startedAt = System.currentTimeMillis();

    private World world;
    /**
     * Parts currently held by a worker; changed only under the instance lock, in pump and
     * partDone.
     */
    private int active;
    /**
     * started tells end whether tickets were added; ended lets only one thread end the run when
     * several finish their last part together.
     */
    private boolean started, ended;
    /**
     * Set from any thread by cancel or by a failing slice, and read at the start of every slice.
     */
    private volatile boolean cancelled;

    protected ChunkJob(ArenaResetPlugin plugin, Cuboid box, int parallel, int blocksPerSlice,
                       long budgetNanos, boolean keepLoaded) {
        // Every block of the area counts as work for progress.
        this(plugin, box, parallel, blocksPerSlice, budgetNanos, keepLoaded, box.volume());
    }

    /**
     * {@code total} is the number of blocks that will really be worked on - fewer than the volume when
     * an operation, like a restore, visits only part of the area.
     */
    protected ChunkJob(ArenaResetPlugin plugin, Cuboid box, int parallel, int blocksPerSlice,
                       long budgetNanos, boolean keepLoaded, long total) {
        this.plugin = plugin;
        this.box = box;
        this.queue = new ArrayDeque<>(box.parts());
        // The clamps keep a run able to move: at least one part in flight, one block per slice and
        // a budget of 100_000 ns, which is 0.1 ms.
        this.parallel = Math.max(1, parallel);
        this.blocksPerSlice = Math.max(1, blocksPerSlice);
        this.budgetNanos = Math.max(100_000, budgetNanos);
        this.keepLoaded = keepLoaded;
        // Used only for progress reporting; percent treats zero or less as complete.
        this.total = total;
    }


    /** A fresh worker for the given part - empty, it has not been started yet. */
    protected abstract W newWorker(Cuboid.Part part);

    /** Work the one block at the worker's current position. */
    protected abstract void block(World world, W worker);

    /** Called once on the part's region thread, before its first block. */
    protected void partStarted(World world, W worker) {
    }

    /** Called once on the part's region thread, after its last block. */
    protected void partFinished(World world, W worker) {
    }

    /** Called exactly once when the run is over: {@code null} on success, the reason otherwise. */
    protected abstract void finished(String error);


    /** Start working. Calls {@link #finished(String)} at once if the arena's world is not loaded. */
    public final void start() {
        // Every slice uses this world, so start must run before any part is scheduled.
        world = Bukkit.getWorld(box.world());
        if (world == null) {
            // started is still false here, so end does not try to remove tickets that were never
            // added.
            end("world '" + box.world() + "' is not loaded");
            return;
        }
        started = true;
        // Tickets are added before the first part is scheduled, so the chunks are held for every
        // slice of the run.
        if (keepLoaded) anker(true);
        pump();
    }

    /** Stop after the current slice; {@link #finished(String)} is then called with a reason. */
    public final void cancel() {
        cancelled = true;
    }

    public final boolean cancelled() {
        return cancelled;
    }

    public final long doneBlocks() {
        return done.get();
    }

    public final long totalBlocks() {
        return total;
    }

    public final int percent() {
        // Example: 250 of 1000 blocks gives 25. Multiplying before dividing keeps integer
        // precision, and min caps the result at 100.
        return total <= 0 ? 100 : (int) Math.min(100, done.get() * 100 / total);
    }

    /** How long no block has moved - a run where the world itself stands still shows up here. */
    public final long millisSinceProgress() {
        return System.currentTimeMillis() - lastProgress;
    }

    public final long runtimeMillis() {
        return System.currentTimeMillis() - startedAt;
    }

    /** The chunk ("x,z") the run last had to wait for, or empty. */
    public final String waitingFor() {
        return waitingFor;
    }


    /** Hand work to free threads and finish the run once nothing is left. */
    private void pump() {
        boolean over;
        synchronized (this) {
            // Fills free slots. With parallel 4 and 10 parts queued, four workers are planned now,
            // and each later partDone followed by pump pulls in one more.
            while (!cancelled && active < parallel && !queue.isEmpty()) {
                Cuboid.Part part = queue.poll();
                active++;
                plan(newWorker(part));
            }
            // The run is over only when no part is in flight and either the queue is empty or a
            // cancel stops new parts; the ended flag turns a second thread reaching that state
            // into a no-op.
            over = !ended && active == 0 && (cancelled || queue.isEmpty());
            if (over) ended = true;
        }
        // end is called outside the lock, so finished and ticket removal do not hold it.
        if (over) end(cancelled ? "cancelled" : null);
    }

    private synchronized void partDone() {
        // Called once per part and always followed by pump, which may then start the next part or
        // end the run.
        active--;
    }


    /** Take a part to a thread near it and work on it from there. */
    private void plan(W worker) {
        // The slice runs on whichever thread the scheduler assigns to the part's centre; every
        // later slice of the part is scheduled the same way.
        Scheduler.atLocation(plugin, worker.part.center(world), () -> slice(worker));
    }

    /**
     * One slice, anywhere in a part: up to {@code blocksPerSlice} blocks within the time budget, then
     * take the part onwards.
     */
    private void slice(W worker) {
        // A cancelled run drops the part without working it. Releasing the slot lets pump see
        // active reach zero and call end.
        if (cancelled) {
            partDone();
            pump();
            return;
        }
        try {
            if (!ladeChunk(worker)) {
                // The chunk is not loaded yet - check again on the next slice.
                waitingFor = worker.part.chunkX() + "," + worker.part.chunkZ();
                // No block is counted and first stays true, so partStarted waits until the chunk
                // is available.
                plan(worker);
                return;
            }
            if (worker.first) {
                worker.first = false;
                partStarted(world, worker);
            }

            // The loop stops at blocksPerSlice, when the worker reports done (including a skipRest
            // called from block), or on the time budget.
            long start = System.nanoTime();
            int moved = 0;
            while (moved < blocksPerSlice && !worker.done()) {
                block(world, worker);
                worker.advance();
                moved++;
                // Checking the clock once every 64 blocks is enough and costs next to nothing.
                if ((moved & 63) == 0 && System.nanoTime() - start > budgetNanos) break;
            }
            done.addAndGet(moved);
            lastProgress = System.currentTimeMillis();

            // The finish hook runs before the slot is freed, so the run cannot end while a part's
            // hook is still pending.
            if (worker.done()) {
                partFinished(world, worker);
                partDone();
                pump();
            } else {
                // The same worker, with its position kept, goes back to the scheduler for another
                // slice.
                plan(worker);
            }
        } catch (RuntimeException exception) {
            // A failing slice stops the whole run instead of retrying the same part.
            plugin.getLogger().log(Level.WARNING,
                    "A slice of arena chunk " + worker.part.chunkX() + "," + worker.part.chunkZ()
                            + " failed - the run is stopped", exception);
            // Setting cancelled makes the other parts stop at their next slice and stops pump from
            // starting new ones, so finished then receives "cancelled".
            cancelled = true;
            partDone();
            pump();
        }
    }

    /** Load a chunk we need. Under Folia the chunk is not loaded here and is taken as available. */
    private boolean ladeChunk(W worker) {
        int cx = worker.part.chunkX(), cz = worker.part.chunkZ();
        // A loaded chunk needs nothing. Otherwise it is loaded on the spot with generation
        // allowed, and the returned flag decides whether this slice works or waits.
        if (world.isChunkLoaded(cx, cz)) return true;
        if (Scheduler.folia()) return true;
        return world.loadChunk(cx, cz, true);
    }


    private void end(String error) {
        // Tickets are removed only if start got far enough to add them.
        if (keepLoaded && started) anker(false);
        finished(error);
    }

    /** Add or remove plugin chunk tickets on the arena's chunks, so they stay loaded during the run. */
    private void anker(boolean add) {
        // Any Throwable is caught and passed to chunkTicketFailed, so a ticket problem never stops
        // start or the final finished call.
        try {
            for (Cuboid.Part part : box.parts()) {
                if (add) world.addPluginChunkTicket(part.chunkX(), part.chunkZ(), plugin);
                else world.removePluginChunkTicket(part.chunkX(), part.chunkZ(), plugin);
            }
        } catch (Throwable t) {
            plugin.chunkTicketFailed(t);
        }
    }
}
