/*
 * Keeps the list of arenas read from arenas.yml and drives everything done to them: saving a box
 * of blocks to a snapshot file, resetting it from that file, countdowns before resets and resets
 * that fire on an interval. A save registers a CaptureJob in capturing, and a reset registers a
 * Run in running. Each job reports back through a callback (captureDone, restoreDone), which
 * removes that entry again. A once-a-second tick, started by startTimer, stops resets that have
 * stalled, advances countdowns in pending and starts interval resets, postponing them through
 * waits while players stand inside. The barriers list is rebuilt whenever a reset starts or ends,
 * so movement listeners can test containment without touching running.
 */
package net.beltaza.arenareset;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.regex.Pattern;

import net.beltaza.arenareset.lib.config.ConfigFile;
import net.beltaza.arenareset.lib.platform.Players;
import net.beltaza.arenareset.lib.platform.Scheduler;
import net.beltaza.arenareset.lib.platform.Teleports;
import net.beltaza.arenareset.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class ArenaManager {

    /**
     * Lower-case letters, digits, underscore and hyphen, 1 to 32 characters; validName lower-cases
     * before matching, so upper-case input also passes.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_-]{1,32}");

    private final ArenaResetPlugin plugin;
    private final ConfigFile file;

    /**
     * A TreeMap keeps arenas sorted by name, so all(), the tick loop and soonest() always visit
     * them in alphabetical order.
     */
    private final Map<String, Arena> arenas = new TreeMap<>();

    /** Resets currently in progress, keyed by arena. */
    private final Map<String, Run> running = new ConcurrentHashMap<>();

    /** Arenas being saved right now. */
    private final Map<String, CaptureJob> capturing = new ConcurrentHashMap<>();

    /**
     * Read by the listeners. Swapped as a whole when resets start and finish,
     * so the hot path never iterates {@link #running}.
     */
    private volatile List<Cuboid> barriers = List.of();

    /** "Room empty" checks of occupied arenas. */
    private final Map<String, Wait> waits = new ConcurrentHashMap<>();
    private static final class Wait {
        long since;       // when the wait began; drives wait-max
        long nextCheck;   // next allowed scan; drives the retry interval
        Count count;      // scan still running
        boolean expired;  // waited long enough - reset despite the crowd
    }

    /**
     * A countdown that is still running, started by {@code /skarena reset}.
     */
    private static final class Pending {
        /**
         * The sender of the countdown is kept so the reset it finally starts reports to the same
         * sender.
         */
        final CommandSender sender;
        final boolean full;
        final long at;
        /**
         * The last warning tier already announced for this countdown; -1 means none yet, so the
         * first tier reached always announces.
         */
        int lastWarned = -1;

        Pending(CommandSender sender, boolean full, long at) {
            this.sender = sender;
            this.full = full;
            this.at = at;
        }

        /**
         * Rounds up to whole seconds and never goes below zero. For example, 1500 ms left gives
         * (1500 + 999) / 1000 = 2, 1 ms gives 1, and -500 ms gives 499 / 1000 = 0.
         */
        long secondsLeft() {
            return Math.max(0, (at - System.currentTimeMillis() + 999) / 1000);
        }
    }

    /** In-flight countdowns by arena. */
    private final Map<String, Pending> pending = new ConcurrentHashMap<>();

    /**
     * Null while no timer runs; startTimer cancels any previous timer first, so at most one tick
     * loop exists.
     */
    private Scheduler.Task timer;

    public ArenaManager(ArenaResetPlugin plugin) {
        this.plugin = plugin;
        // The file is loaded once here; reload() loads it again before calling load().
        this.file = ConfigFile.shared(plugin, "arenas.yml").load(false);
    }

    // --- configuration ---

    public void load() {
        // The map is rebuilt from the file each time, so arenas that were created but never saved
        // are lost on load.
        arenas.clear();

        ConfigurationSection root = file.yaml().getConfigurationSection("arenas");
        if (root == null) {
            // With no arenas section, there are no arenas for pending waits to belong to.
            waits.clear();
            return;
        }

        for (String name : root.getKeys(false)) {
            ConfigurationSection section = root.getConfigurationSection(name);
            if (section == null) {
                continue;
            }

            // Names are lower-cased on the way in, because every lookup in this class lower-cases
            // too. Arena.read returns null when the arena has no world.
            Arena arena = Arena.read(name.toLowerCase(Locale.ROOT), section, plugin.settings().defaultMode());
            if (arena == null) {
                plugin.getLogger().warning("Arena '" + name + "' in arenas.yml has no world - it was skipped.");
                continue;
            }
            arenas.put(arena.name(), arena);
        }

        // Drops wait state for arenas that no longer exist, while keeping it for the arenas that
        // do.
        waits.keySet().retainAll(arenas.keySet());
    }

    public void save() {
        // The comments must be read before the section is cleared, because setting the path to
        // null drops them along with the data.
        List<String> head = file.yaml().getComments("arenas");

        // Rebuild the whole section, keeping the comments above it.
        file.yaml().set("arenas", null);
        ConfigurationSection root = file.yaml().createSection("arenas");
        file.yaml().setComments("arenas", head);
        // Writes every arena held in memory, so one save persists all of them in name order.
        for (Arena arena : arenas.values()) {
            arena.write(root.createSection(arena.name()));
        }
        file.save();
    }

    public List<Arena> all() {
        // Returns a copy, so callers can loop over it while arenas are added or removed.
        return new ArrayList<>(arenas.values());
    }

    public int count() {
        return arenas.size();
    }

    public Arena arena(String name) {
        // Returns null both for a null name and for an unknown one.
        return name == null ? null : arenas.get(name.toLowerCase(Locale.ROOT));
    }

    /**
     * Names appear in file paths and command arguments. Limit them to something
     * safe everywhere - {@code a:b} in particular is shorthand for an alternate
     * data stream on NTFS, not a valid file name.
     */
    public static boolean validName(String name) {
        return name != null && NAME.matcher(name.toLowerCase(Locale.ROOT)).matches();
    }

    public Arena create(String name, Cuboid box) {
        // Only adds the arena in memory. It reaches arenas.yml when a capture succeeds and
        // captureDone calls save(), and it is dropped again if that first capture fails.
        Arena arena = new Arena(name.toLowerCase(Locale.ROOT), box, plugin.settings().defaultMode());
        arenas.put(arena.name(), arena);
        return arena;
    }

    public void remove(Arena arena) {
        arenas.remove(arena.name());
        // Forgets any occupied-wait for the arena, so a new arena with the same name starts clean.
        waits.remove(arena.name());

        File snapshot = snapshotFile(arena.name());
        // A failed delete only logs a warning: the arena is still removed from the map and from
        // the file.
        if (snapshot.isFile() && !snapshot.delete()) {
            plugin.getLogger().warning("Could not delete " + snapshot.getName()
                    + " - the arena is gone from arenas.yml, the saved blocks are not.");
        }

        // The file and both the guard and the tracker are updated after the map changes, so all
        // three see the arena gone.
        save();
        plugin.guard().sync(all());
        plugin.tracker().sync(all());
    }

    public File snapshotFile(String name) {
        // The name becomes part of the path, which is why names go through validName.
        return new File(plugin.getDataFolder(), "arenas/" + name + ".skarena");
    }

    public boolean hasSnapshot(Arena arena) {
        return snapshotFile(arena.name()).isFile();
    }

    public boolean busy(String name) {
        String key = name.toLowerCase(Locale.ROOT);
        // True while either a reset or a save of this arena is in progress. Both startReset and
        // requestReset refuse to start another operation while this holds.
        return running.containsKey(key) || capturing.containsKey(key);
    }

    // --- saving ---

    /**
     * Scan the arena and write it to its snapshot file. The box is clamped to
     * the world's height first; the result arrives in {@link #captureDone}.
     */
    public void capture(CommandSender sender, Arena arena) {
        Settings settings = plugin.settings();

        // The world is looked up by name; an unloaded world ends the save with a message before
        // any job is registered.
        World world = Bukkit.getWorld(arena.box().world());
        if (world == null) {
            plugin.message(sender, "world-missing", Map.of("arena", arena.name(), "world", arena.box().world()));
            plugin.cue(sender, "deny");
            return;
        }

        // The clamped box replaces the arena's stored box, and the tracker is synced, before the
        // scan begins, so the saved blocks and the stored bounds agree.
        Cuboid box = arena.box().clampTo(world);
        arena.box(box);
        plugin.tracker().sync(all());

        plugin.message(sender, "save-started", Map.of(
                "arena", arena.name(),
                "blocks", String.valueOf(box.volume()),
                "chunks", String.valueOf(box.chunkCount())));

        // The callback carries the sender and the arena through to captureDone, which runs when
        // the job finishes or fails.
        CaptureJob job = new CaptureJob(plugin, box, snapshotFile(arena.name()),
                settings.captureBlocksPerTick(),
                settings.captureBudgetNanos(),
                settings.keepChunksLoaded(),
                result -> captureDone(sender, arena, result));

        // The job is registered before start(), so busy() is already true if the job calls back at
        // once.
        capturing.put(arena.name(), job);
        job.start();
    }

    private void captureDone(CommandSender sender, Arena arena, CaptureJob.Result result) {
        // Cleared first on every outcome, so the arena is never left marked busy.
        capturing.remove(arena.name());

        if (!result.ok()) {
            // An arena that was never saved successfully is dropped again.
            if (arena.savedAt() == 0) {
                // A savedAt of 0 marks an arena with no successful save, typically one just made
                // by create(). Removing it keeps arenas without a snapshot out of the map.
                arenas.remove(arena.name());
            }
            plugin.report(sender, "save-failed",
                    Map.of("arena", arena.name(), "error", String.valueOf(result.error())), "deny");
            plugin.getLogger().warning("Saving arena '" + arena.name() + "' failed: " + result.error());
            return;
        }

        // The new block count is recorded before save(), so arenas.yml stores the updated arena.
        arena.saved(result.blocks());
        save();

        plugin.guard().sync(all());

        // The saved state is the new baseline for change tracking.
        plugin.tracker().captured(arena.name());

        plugin.report(sender, "save-done", Map.of(
                "arena", arena.name(),
                "blocks", String.valueOf(result.blocks()),
                "palette", String.valueOf(result.palette()),
                "kb", String.valueOf(Math.max(1, result.fileBytes() / 1024)),
                "seconds", String.valueOf(result.millis() / 1000)), "success");

        plugin.getLogger().info("Arena '" + arena.name() + "' saved: " + result.blocks() + " blocks, "
                + result.palette() + " distinct block states, " + result.fileBytes() + " bytes on disk, "
                + result.millis() + " ms.");
    }

    // --- resetting ---

    /**
     * A reset that is running.
     *
     * <p>Players who were inside the arena when it started are remembered here,
     * so they can be brought back when the reset ends.</p>
     */
    public static final class Run {

        private final Arena arena;
        private final boolean full;
        /**
         * The exact position of each ejected player, by UUID. bringBack removes each entry as that
         * player is returned.
         */
        private final Map<UUID, Location> ejected = new ConcurrentHashMap<>();

        /**
         * Null while the snapshot is still being read and the restore planned. It is set on the
         * main thread by begin() and read by tick() and cancel(), hence volatile.
         */
        private volatile RestoreJob job;
        private final long startedAt = System.currentTimeMillis();

        Run(Arena arena, boolean full) {
            this.arena = arena;
            this.full = full;
        }

        public Arena arena() {
            return arena;
        }

        public RestoreJob job() {
            return job;
        }

        public int percent() {
            // Reading the volatile field once into a local stops it changing between the null
            // check and the call.
            RestoreJob current = job;
            return current == null ? 0 : current.percent();
        }

        public long millis() {
            return System.currentTimeMillis() - startedAt;
        }
    }

    public Run run(String name) {
        // Lower-cases like every other lookup, so "Arena" and "arena" find the same run.
        return name == null ? null : running.get(name.toLowerCase(Locale.ROOT));
    }

    public int activeResets() {
        return running.size();
    }

    /**
     * Start a reset. Returns false if too many resets are already running.
     *
     * <p>The run is registered first, so {@link #run} and {@link #busy} see it
     * immediately; the snapshot is read on the async pool and the restore is
     * planned back on the main thread.</p>
     */
    public boolean startReset(CommandSender sender, Arena arena) {
        // Resets through this overload pass full as false.
        return startReset(sender, arena, false);
    }

    public boolean startReset(CommandSender sender, Arena arena, boolean full) {
        // Being busy and lacking a snapshot both return true after telling the sender. Only a full
        // queue returns false.
        if (busy(arena.name())) {
            plugin.message(sender, "reset-already-running", Map.of("arena", arena.name()));
            plugin.cue(sender, "deny");
            return true;
        }

        if (!hasSnapshot(arena)) {
            plugin.message(sender, "no-snapshot", Map.of("arena", arena.name()));
            plugin.cue(sender, "deny");
            return true;
        }

        // maxConcurrent caps running.size(). tickPending checks the same cap, so it can hold a
        // finished countdown instead of losing it here.
        if (running.size() >= plugin.settings().maxConcurrent()) {
            // Not an error worth a sound: the arena is fine, the queue is full.
            plugin.message(sender, "reset-busy", Map.of("arena", arena.name(), "count", String.valueOf(running.size())));
            return false;
        }

        Run run = new Run(arena, full);
        // Registering the run comes before any other step, so a second request for this arena sees
        // it as busy immediately.
        running.put(arena.name(), run);
        // Starting a reset ends any occupied-wait and any countdown for the arena, so neither
        // fires a second reset afterwards.
        waits.remove(arena.name());
        pending.remove(arena.name());

        // Entry protection covers the arena from this point on, even while the snapshot is still
        // being read.
        refreshBarriers();
        arena.resetHappened();

        // Tell the sender right away; reading the snapshot takes a while.
        plugin.message(sender, "reset-queued", Map.of("arena", arena.name()));
        announce(arena, "broadcast-start", Map.of("arena", arena.name()));

        File file = snapshotFile(arena.name());

        // The file is read away from the main thread. Both outcomes return to the main thread
        // through Scheduler.global before touching plugin state.
        Scheduler.async(plugin, () -> {
            Snapshot snapshot;
            try {
                snapshot = Snapshot.read(file);
            } catch (IOException | RuntimeException e) {
                Scheduler.global(plugin, () -> {
                    // The two-argument remove only deletes the entry if it still maps to this run.
                    // A run that was cancelled and replaced by a new one is left alone.
                    running.remove(arena.name(), run);
                    refreshBarriers();
                    plugin.report(sender, "reset-failed",
                            Map.of("arena", arena.name(), "error", String.valueOf(e.getMessage())), "deny");
                    plugin.getLogger().log(Level.WARNING, "Could not read the saved arena '" + arena.name() + "'", e);
                });
                return;
            }

            // Planning and starting the restore happens in begin() on the main thread.
            Scheduler.global(plugin, () -> begin(sender, arena, run, snapshot));
        });

        return true;
    }

    /** Main thread. Plan the restore from the loaded snapshot and drive it. */
    private void begin(CommandSender sender, Arena arena, Run run, Snapshot snapshot) {
        // The identity check catches both a cancel() during the read, which removed the entry, and
        // a newer run that has since taken the same name.
        if (running.get(arena.name()) != run) {
            return; // cancelled while the snapshot was being read
        }

        Settings settings = plugin.settings();
        World world = Bukkit.getWorld(snapshot.box().world());
        if (world == null) {
            // The run is dropped and the barriers rebuilt before reporting, so the arena no longer
            // counts as busy when the sender sees the error.
            running.remove(arena.name(), run);
            refreshBarriers();
            plugin.report(sender, "world-missing",
                    Map.of("arena", arena.name(), "world", snapshot.box().world()), "deny");
            return;
        }

        // Resolve the snapshot's palette to live block data once, before restoring.
        snapshot.resolve(plugin.getLogger());

        // Which sections changed since this snapshot was taken? Only those can
        // differ. Null means no answer, and the restore compares the whole area.
        Set<Long> changed = plugin.tracker().begin(arena.name(), run.full, snapshot.box());
        // With ranges null, the job compares the whole box. Otherwise it compares only the block
        // ranges of sections that changed since the snapshot, as ChangeTracker.ranges works them
        // out.
        Map<Long, int[]> ranges = changed == null
                ? null : ChangeTracker.ranges(snapshot.box(), changed);

        if (ranges != null) {
            plugin.getLogger().info("Arena '" + arena.name() + "': track-changes, " + changed.size()
                    + " changed section(s) to compare instead of the whole area.");
        }

        RestoreJob job = new RestoreJob(plugin, snapshot, ranges,
                settings.parallelChunks(),
                settings.blocksPerTick(arena.mode()),
                settings.resetBudgetNanos(),
                settings.keepChunksLoaded(),
                settings.containers(),
                settings.clearContainers(),
                settings.removeDrops(),
                result -> restoreDone(sender, arena, run, result));

        // The job is stored on the run before it starts, so cancel() and the stall check in tick()
        // can reach it.
        run.job = job;
        refreshBarriers();

        // With eject off, the job starts at once and players stay where they are.
        if (!settings.eject()) {
            job.start();
            return;
        }

        // Players are moved first and the job starts ejectDelayTicks later. This leaves time for
        // the teleports or exit commands to take effect before blocks change.
        eject(run, snapshot.box(), world, settings);

        // Give the ejected players a moment to get out before blocks change.
        Scheduler.later(plugin, job::start, settings.ejectDelayTicks());
    }

    private void eject(Run run, Cuboid box, World world, Settings settings) {
        // Worked out once per reset rather than once for each player.
        Location center = box.center(world);
        Location exit = arenaExit(run.arena(), world);
        String command = settings.exitCommand();
        String message = plugin.line("ejected", Map.of("arena", run.arena().name()));

        // Players.each visits every online player; only those whose location lies in the box are
        // remembered and moved.
        Players.each(plugin, player -> {
            Location here = player.getLocation();
            if (!box.contains(here)) {
                return;
            }

            // Remember the exact spot they will return to.
            run.ejected.put(player.getUniqueId(), here.clone());

            if (!message.isEmpty()) {
                player.sendMessage(message);
            }
            plugin.cue(player, "warn");

            // When the admin has configured an exit command, the player runs it instead of being
            // teleported. A leading slash is stripped first, for example "/spawn" becomes "spawn".
            if (command != null && !command.isBlank()) {
                // A command set by the admin wins over the teleport.
                player.performCommand(command.startsWith("/") ? command.substring(1) : command);
                return;
            }

            // Without an exit, 64 blocks above the arena's centre.
            Teleports.nach(plugin, player, exit == null ? sicher(center) : exit, null);
        });
    }

    /** Where ejected players are put: the arena's own exit, or the world spawn when it has none or its world is not loaded. */
    private Location arenaExit(Arena arena, World world) {
        // An exit whose world is not loaded makes toLocation return null; that case is logged and
        // falls through to the spawn of the arena's own world.
        if (arena.exit() != null) {
            Location exit = arena.exit().toLocation();
            if (exit != null) {
                return exit;
            }
            plugin.getLogger().warning("Arena '" + arena.name() + "' has an exit in world '"
                    + arena.exit().world() + "', which is not loaded - using the world spawn.");
        }
        return world.getSpawnLocation();
    }

    /** 64 blocks above the given location: the area is being restored beneath the player. */
    private Location sicher(Location base) {
        // Works on a clone, so the location passed in is never changed.
        Location spot = base.clone();
        spot.setY(spot.getY() + 64);
        return spot;
    }

    private void restoreDone(CommandSender sender, Arena arena, Run run, RestoreJob.Result result) {
        // The run is removed and the barriers rebuilt before players are brought back, so entry
        // protection no longer treats the arena as blocked when they arrive.
        running.remove(arena.name(), run);
        refreshBarriers();

        if (!result.ok()) {
            // On failure the tracker is told, the sender gets the error, and no completion
            // broadcast is sent.
            plugin.tracker().failed(arena.name());
            plugin.report(sender, "reset-failed",
                    Map.of("arena", arena.name(), "error", String.valueOf(result.error())), "deny");
        } else {
            plugin.report(sender, "reset-done", Map.of(
                    "arena", arena.name(),
                    "changed", String.valueOf(result.changed()),
                    "visited", String.valueOf(result.visited()),
                    "seconds", String.valueOf(Math.max(1, result.millis() / 1000))), "success");
            announce(arena, "broadcast-done", Map.of("arena", arena.name()));

            plugin.getLogger().info("Arena '" + arena.name() + "' reset: "
                    + result.changed() + " of " + result.visited()
                    + " blocks changed in " + result.millis() + " ms.");
        }

        // Runs after both success and failure, so ejected players always either return or have
        // their saved spots cleared.
        bringBack(run);
    }

    /** Everyone who was ejected gets back to the spot they were taken from, if return-after is on. */
    private void bringBack(Run run) {
        if (run.ejected.isEmpty()) {
            return;
        }

        if (!plugin.settings().returnAfter()) {
            // With return-after off, the saved positions are discarded unused.
            run.ejected.clear();
            return;
        }

        String message = plugin.line("returned", Map.of("arena", run.arena().name()));

        Players.each(plugin, player -> {
            // Removing the entry ensures each player is returned at most once. Players who are
            // offline at this moment are not visited.
            Location where = run.ejected.remove(player.getUniqueId());
            if (where == null) {
                return;
            }

            Teleports.nach(plugin, player, where, moved -> {
                // Send the message only when the teleport succeeded.
                if (moved && !message.isEmpty()) {
                    player.sendMessage(message);
                }
            });
        });
    }

    public boolean cancel(String name) {
        // run() lower-cases the name, and the remove below lower-cases it too, so both use the
        // same key.
        Run run = run(name);
        if (run == null) {
            return false;
        }

        RestoreJob job = run.job;
        if (job != null) {
            // With a job running, only the job is cancelled; the run stays in running here.
            job.cancel();
        } else {
            // Still loading or planning: there is no job to stop, just forget it.
            running.remove(name.toLowerCase(Locale.ROOT));
            refreshBarriers();
        }
        return true;
    }

    // --- scheduling ---

    /**
     * Run from a command. Unless {@code force}, announce a countdown first - a
     * reset rewrites the arena, so there is a chance to cancel it.
     */
    public void requestReset(CommandSender sender, Arena arena, boolean force, boolean full) {
        Settings settings = plugin.settings();
        // The first configured warning is the countdown length; an empty list gives 0, which skips
        // the countdown.
        int longest = settings.warnSeconds().isEmpty() ? 0 : settings.warnSeconds().get(0);

        // A countdown starts only when every check passes. Otherwise startReset runs directly and
        // reports any problem itself, for example a missing snapshot.
        if (!force && settings.countdownOnCommand() && longest > 0 && !busy(arena.name()) && hasSnapshot(arena)) {
            // Only one countdown per arena; a second request is refused rather than restarting the
            // first.
            if (pending.containsKey(arena.name())) {
                plugin.message(sender, "countdown-running", Map.of("arena", arena.name()));
                plugin.cue(sender, "deny");
                return;
            }

            // Stores an absolute deadline in milliseconds. The long multiplication avoids int
            // overflow; a length of 10 gives now + 10000.
            pending.put(arena.name(), new Pending(sender, full, System.currentTimeMillis() + longest * 1000L));

            plugin.message(sender, "countdown-started", Map.of(
                    "arena", arena.name(),
                    "time", settings.time().format(longest),
                    "seconds", String.valueOf(longest)));
            plugin.cue(sender, "success");
            return;
        }

        startReset(sender, arena, full);
    }

    /** Seconds until a running countdown fires, or -1 if there is none. */
    public long countdownSeconds(String name) {
        Pending current = name == null ? null : pending.get(name.toLowerCase(Locale.ROOT));
        return current == null ? -1 : current.secondsLeft();
    }

    public boolean cancelCountdown(String name) {
        // True only if a countdown was actually removed.
        return name != null && pending.remove(name.toLowerCase(Locale.ROOT)) != null;
    }

    public void startTimer() {
        stopTimer();
        // Once a second: warnings need second-level accuracy.
        timer = Scheduler.timer(plugin, this::tick, 20L, 20L);
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void tick() {
        Settings settings = plugin.settings();

        // A reset that stops making progress is stopped and reported.
        long stall = settings.stallMillis();
        // Stall check: a job gets stallMillis without progress before it is cancelled. Once
        // cancelled() is true, later ticks skip it, so the warning is logged only once.
        for (Run run : running.values()) {
            RestoreJob job = run.job;
            if (job == null || job.cancelled() || job.millisSinceProgress() <= stall) {
                continue;
            }

            job.cancel();
            plugin.getLogger().warning("Reset of arena '" + run.arena().name() + "' made no progress for "
                    + stall / 1000 + " seconds and was stopped at " + job.percent() + " percent."
                    + (job.waitingFor().isEmpty() ? "" : " It was waiting for chunk " + job.waitingFor() + ".")
                    + " Keep the arena's chunks loaded, then reset it again.");
        }

        // Countdowns are handled before interval resets, so a countdown that starts a reset makes
        // the arena busy for the loop below.
        tickPending(settings);

        for (Arena arena : arenas.values()) {
            if (arena.intervalMinutes() <= 0) {
                continue; // only interval arenas reset on their own
            }
            if (busy(arena.name()) || pending.containsKey(arena.name())) {
                continue; // a reset or countdown is already under way
            }

            long seconds = arena.secondsUntilReset();
            // A negative value means the arena's timer is not armed.
            if (seconds < 0) {
                continue; // timer not armed yet
            }

            if (seconds == 0 && arena.due()) {
                // While the arena is occupied it stays due, so stillOccupied is asked again on
                // every tick until it returns false.
                if (arena.waitWhileOccupied() && stillOccupied(arena)) {
                    continue; // re-evaluated next tick - the reset waits, never cancels
                }
                // A null sender means no one is told about the queue result; the broadcasts still
                // go out through announce.
                startReset(null, arena);
                continue;
            }

            // The list runs largest first, so it is walked from the end: the tier considered is the
            // smallest one that seconds is at or below. With [30, 10, 5] and 8 seconds left that is
            // 10. warnOnce decides whether that tier has already been announced.
            for (int i = settings.warnSeconds().size() - 1; i >= 0; i--) {
                int warning = settings.warnSeconds().get(i);
                if (seconds <= warning) {
                    if (arena.warnOnce(warning)) {
                        announce(arena, "broadcast-warning", Map.of(
                                "arena", arena.name(),
                                "time", settings.time().format(seconds),
                                "seconds", String.valueOf(seconds)));
                    }
                    break; // announce only the smallest matching tier, not every tier
                }
            }
        }
    }

    /** Advance running countdowns: warn, and start the reset when a countdown ends. */
    private void tickPending(Settings settings) {
        for (Map.Entry<String, Pending> entry : pending.entrySet()) {
            Arena arena = arenas.get(entry.getKey());
            Pending countdown = entry.getValue();

            // The arena was removed. Drop the countdown.
            if (arena == null) {
                // The two-argument remove leaves the entry alone if another countdown replaced it
                // meanwhile.
                pending.remove(entry.getKey(), countdown);
                continue;
            }

            long left = countdown.secondsLeft();
            if (left == 0) {
                // If the queue is still full, hold the countdown rather than drop it.
                if (running.size() >= settings.maxConcurrent() && !busy(arena.name())) {
                    continue;
                }
                // The countdown is removed before startReset, which also removes it, so the reset
                // starts exactly once.
                pending.remove(entry.getKey(), countdown);
                startReset(countdown.sender, arena, countdown.full);
                continue;
            }

            // Smallest tier first, as in tick(): the tier is the smallest one that left is at or below.
            for (int i = settings.warnSeconds().size() - 1; i >= 0; i--) {
                int warning = settings.warnSeconds().get(i);
                if (left <= warning) {
                    // Once per tier.
                    if (countdown.lastWarned != warning) {
                        countdown.lastWarned = warning;
                        announce(arena, "broadcast-warning", Map.of(
                                "arena", arena.name(),
                                "time", settings.time().format(left),
                                "seconds", String.valueOf(left)));
                    }
                    break;
                }
            }
        }
    }

    /** Answers from the players' own schedulers: how many are inside, how many are still open. */
    private static final class Count {
        /** How long a scan may take before the missing answers are ignored. */
        private static final long PATIENCE_MILLIS = 2000L;

        /**
         * Updated from player schedulers on any thread, hence atomic counters.
         */
        private final AtomicInteger inside = new AtomicInteger();
        /**
         * Starts at the number of players asked and counts down with each answer; with no players
         * online it starts at 0, so done() is true at once.
         */
        private final AtomicInteger open;
        private final long startedAt = System.currentTimeMillis();

        Count(int expected) {
            this.open = new AtomicInteger(expected);
        }

        void answer(boolean withinBounds) {
            if (withinBounds) {
                inside.incrementAndGet();
            }
            open.decrementAndGet();
        }

        /** All answers are in, or the patience has run out. */
        boolean done() {
            // A scan is done when every player has answered or 2000 ms have passed. In the second
            // case, players who never answered do not count as inside.
            return open.get() <= 0 || System.currentTimeMillis() - startedAt >= PATIENCE_MILLIS;
        }

        int inside() {
            return inside.get();
        }
    }

    /** Ask every online player's scheduler whether they are inside the box. */
    private Count occupants(Cuboid box) {
        // A fixed copy, so the expected count matches the number of tasks scheduled below.
        List<Player> online = List.copyOf(Bukkit.getOnlinePlayers());
        Count count = new Count(online.size());

        for (Player player : online) {
            // Each position is read on that player's own scheduler, and the answer comes back
            // through the shared Count.
            Scheduler.atEntity(plugin, player, () -> count.answer(box.contains(player.getLocation())));
        }
        return count;
    }

    /**
     * While players are still inside, the reset is postponed: one scan per
     * retry interval, not per tick, until wait-max runs out.
     */
    private boolean stillOccupied(Arena arena) {
        long now = System.currentTimeMillis();

        // The first call for an arena creates a Wait whose nextCheck is 0, so its first scan
        // starts at once.
        Wait wait = waits.computeIfAbsent(arena.name(), name -> new Wait());
        if (wait.expired) {
            // Once expired, every later check returns false until startReset removes the Wait.
            return false;
        }

        // wait-max: never wait forever.
        int maxSeconds = arena.waitMaxSeconds();
        // The wait clock starts only after a scan has found players (since is non-zero), and
        // wait-max is ignored when it is 0 or below. For example, with 120 the reset goes ahead
        // once 120000 ms have passed since then.
        if (wait.since != 0 && maxSeconds > 0 && now - wait.since >= maxSeconds * 1000L) {
            wait.expired = true;
            plugin.getLogger().info("Arena '" + arena.name() + "' waited "
                    + maxSeconds + " seconds for players to leave - resetting anyway.");
            return false;
        }

        Count scanning = wait.count;
        if (scanning == null) {
            // Only begin a new scan once the retry pause has passed. Every tick
            // in between keeps waiting.
            if (now >= wait.nextCheck) {
                // Returns true even on the tick that starts the scan, because its answer is not
                // known yet.
                wait.count = occupants(arena.box());
            }
            return true;
        }

        if (!scanning.done()) {
            return true; // scan still running - the reset waits, never cancels
        }

        // The finished scan is cleared and the next one scheduled waitRetrySeconds later, whether
        // or not anyone was found.
        wait.count = null;
        wait.nextCheck = now + arena.waitRetrySeconds() * 1000L;

        int inside = scanning.inside();
        if (inside == 0) {
            // An empty box lets the reset proceed on this tick.
            return false;
        }

        // Players are still inside: start the wait clock and tell them.
        if (wait.since == 0) {
            // Set only on the first occupied result, so later results do not push wait-max back.
            wait.since = now;
        }
        announce(arena, "reset-postponed", Map.of("arena", arena.name(), "players", String.valueOf(inside)));
        return true;
    }

    // --- announcements ---

    public void announce(Arena arena, String key, Map<String, String> replacements) {
        Settings settings = plugin.settings();
        // Both the global switch and the arena's own switch must be on.
        if (!settings.announceEnabled() || !arena.announce()) {
            return;
        }

        String message = plugin.line(key, replacements);
        // An empty line means this message is switched off.
        if (message.isEmpty()) {
            return;
        }

        // Built once, so every recipient shares the same resolved text.
        Consumer<Player> show = shower(settings, key, message, replacements);

        int radius = settings.announceRadius();
        // A radius of zero or below sends to every online player, in every world.
        if (radius <= 0) {
            Players.each(plugin, show);
            return;
        }

        // Only players near the arena, measured in the arena's own world.
        World world = Bukkit.getWorld(arena.box().world());
        // With a radius set but the arena's world not loaded, nobody is in range, so nothing is
        // sent.
        if (world == null) {
            return;
        }

        Location center = arena.box().center(world);
        UUID worldId = world.getUID();
        // The cast comes before the multiplication so a large radius does not overflow int. For
        // example, 50000 squared is 2500000000, above the int maximum.
        long radiusSquared = (long) radius * radius;

        Players.each(plugin, player -> {
            Location location = player.getLocation();
            // Players in other worlds are skipped, since distanceSquared cannot compare across
            // worlds.
            if (location.getWorld() == null || !location.getWorld().getUID().equals(worldId)) {
                return;
            }
            if (location.distanceSquared(center) <= radiusSquared) {
                show.accept(player);
            }
        });
    }

    /** Build the per-player delivery for the configured {@code show-as} styles, resolving the lines once per message, not per player. */
    private Consumer<Player> shower(Settings settings, String key, String chat, Map<String, String> placeholders) {
        boolean chatStyle = settings.showAs().contains("chat");
        boolean actionBarStyle = settings.showAs().contains("actionbar");
        boolean titleStyle = settings.showAs().contains("title");

        // The bare line is resolved only when the action bar or title needs it. An empty bare line
        // turns both of them off.
        String bar = actionBarStyle || titleStyle ? plugin.bareLine(key, placeholders) : "";
        String heading = titleStyle ? plugin.bareLine("broadcast-title", placeholders) : "";

        return player -> {
            if (chatStyle) {
                player.sendMessage(chat);
            }
            if (actionBarStyle && !bar.isEmpty()) {
                Text.actionBar(player, bar);
            }
            if (titleStyle && !bar.isEmpty()) {
                // Heading is the title, bar is the subtitle; the timings are fade-in 5, stay 40
                // and fade-out 10 ticks.
                player.sendTitle(heading, bar, 5, 40, 10);
            }
        };
    }

    // --- barriers ---

    /**
     * Rebuild the entry-protection list. Called on reset start and end only -
     * never per move event.
     */
    private void refreshBarriers() {
        // With entry blocking off, the list is always empty, so blocked() returns false for every
        // location.
        if (!plugin.settings().blockEntry() || running.isEmpty()) {
            this.barriers = List.of();
            return;
        }

        List<Cuboid> next = new ArrayList<>(running.size());
        for (Run run : running.values()) {
            next.add(run.arena().box());
        }
        // A new immutable list is published by one volatile write, so readers see either the old
        // list or the new one, never a half-built list.
        this.barriers = List.copyOf(next);
    }

    /**
     * Whether the location lies in an arena that is being reset. Containment
     * only - no world access - and an empty list on the common path.
     */
    public boolean blocked(Location location) {
        // Read once, so the whole loop works on a single list even if it is swapped meanwhile.
        List<Cuboid> current = this.barriers;
        if (current.isEmpty()) {
            return false;
        }

        for (Cuboid box : current) {
            if (box.contains(location)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the arena with the smallest armed countdown, or null when none is armed. On a tie
     * the first by name wins, because only a strictly smaller value replaces it.
     */
    public Arena soonest() {
        Arena best = null;
        long bestIn = Long.MAX_VALUE;

        for (Arena arena : arenas.values()) {
            long in = arena.secondsUntilReset();
            if (in >= 0 && in < bestIn) {
                bestIn = in;
                best = arena;
            }
        }
        return best;
    }

    // --- shutdown ---

    public void reload() {
        // Keep each armed timer's remaining time across the reload, for arenas
        // that still have an interval after it.
        Map<String, Long> remaining = new HashMap<>();
        // Must run before load(), which replaces every Arena object. Unarmed arenas are recorded
        // with their negative value.
        for (Arena arena : arenas.values()) {
            remaining.put(arena.name(), arena.secondsUntilReset());
        }

        // Reads the file again, so load() sees what is now on disk.
        file.load(false);
        load();

        for (Arena arena : arenas.values()) {
            Long kept = remaining.get(arena.name());
            // Only an armed timer on an arena that still has an interval is carried over. For
            // example, 300 seconds left before the reload becomes armIn(300).
            if (kept != null && kept >= 0 && arena.intervalMinutes() > 0) {
                arena.armIn(kept); // was counting down -> kept
            }                      // otherwise load()'s state stays
        }
    }

    /**
     * Stops the tick first, so no new reset or countdown starts while jobs are being cancelled.
     */
    public void shutdown() {
        stopTimer();

        for (Run run : running.values()) {
            RestoreJob job = run.job;
            if (job != null) {
                job.cancel();
            }
        }
        // Captures are cancelled as well as restores, so no job is left running against a server
        // that is shutting down.
        for (CaptureJob job : capturing.values()) {
            job.cancel();
        }

        // Release the chunks this plugin kept loaded.
        for (World world : Bukkit.getWorlds()) {
            try {
                world.removePluginChunkTickets(plugin);
            } catch (Throwable t) {
                plugin.getLogger().fine("Could not release chunk tickets in " + world.getName() + ": " + t);
            }
        }
    }
}
