/*
 * Holds one arena's saved region, its reset settings and an in-memory countdown. read builds an
 * arena from a config section, clamping numeric settings and arming the timer, and write stores
 * the same keys back, so the two must stay in step. A caller arms the timer with armNext or armIn,
 * then polls due and secondsUntilReset. It uses warnOnce so each countdown message is sent once,
 * and calls resetHappened after a reset to start the next cycle. A nextResetAt of 0 means no reset
 * is pending.
 */
package net.beltaza.arenareset;

import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;

/** One resettable arena: the saved region plus its per-arena settings. */
public final class Arena {

    /** A stored position: a world name plus coordinates and facing. */
    public record Spot(String world, double x, double y, double z, float yaw, float pitch) {
        /** Turns the spot into a location, or {@code null} when its world is not loaded. */
        public Location toLocation() {
            // Bukkit.getWorld gives null for a world that is not loaded, so callers must handle a
            // null location.
            World w = Bukkit.getWorld(world);
            return w == null ? null : new Location(w, x, y, z, yaw, pitch);
        }

        /** Captures the exact position and facing of a location. */
        public static Spot of(Location loc) {
            // Needs a location whose world is set, since its name is read directly.
            return new Spot(loc.getWorld().getName(),
                    loc.getX(), loc.getY(), loc.getZ(), loc.getYaw(), loc.getPitch());
        }
    }

    private final String name;
    private Cuboid box;
    private int intervalMinutes;
    private String mode;
    private boolean announce = true;
    private Spot exit;
    private boolean waitWhileOccupied;
    private int waitRetrySeconds = 10;
    private int waitMaxSeconds = 300;
    private boolean protectBuild;
    private boolean trackChanges;
    /**
     * Set together with savedAt by saved(); savedAt holds epoch milliseconds.
     */
    private long blocks;
    private long savedAt;

    // Runtime scheduling (not persisted).
    private long nextResetAt;
    /**
     * -1 means no warning mark has been seen since the timer was last armed.
     */
    private int lastWarned = -1;

    public Arena(String name, Cuboid box, String mode) {
        this.name = name;
        this.box = box;
        this.mode = mode;
    }

    /** Loads an arena, or returns {@code null} when no world is stored for it. */
    public static Arena read(String name, ConfigurationSection sec, String defaultMode) {
        String world = sec.getString("world", "");
        // With no world there is nothing to rebuild the region against, so the arena is skipped.
        if (world == null || world.isEmpty()) return null;
        Cuboid box = new Cuboid(world,
                sec.getInt("min.x"), sec.getInt("min.y"), sec.getInt("min.z"),
                sec.getInt("max.x"), sec.getInt("max.y"), sec.getInt("max.z"));
        Arena arena = new Arena(name, box, sec.getString("mode", defaultMode));
        // A negative interval becomes 0, which disables the timer. The retry delay is at least 1,
        // so a stored 0 becomes 1 second.
        arena.intervalMinutes = Math.max(0, sec.getInt("interval-minutes", 0));
        arena.announce = sec.getBoolean("announce", true);
        arena.waitWhileOccupied = sec.getBoolean("wait-while-occupied", false);
        arena.waitRetrySeconds = Math.max(1, sec.getInt("wait-retry-seconds", 10));
        arena.waitMaxSeconds = Math.max(0, sec.getInt("wait-max-seconds", 300));
        arena.protectBuild = sec.getBoolean("protect-build", false);
        arena.trackChanges = sec.getBoolean("track-changes", false);
        arena.blocks = sec.getLong("blocks", 0);
        arena.savedAt = sec.getLong("saved-at", 0);
        ConfigurationSection exitSec = sec.getConfigurationSection("exit");
        // The exit is loaded only when it names a world. Yaw and pitch are read as doubles and
        // narrowed to float.
        if (exitSec != null && exitSec.getString("world") != null) {
            arena.exit = new Spot(exitSec.getString("world"),
                    exitSec.getDouble("x"), exitSec.getDouble("y"), exitSec.getDouble("z"),
                    (float) exitSec.getDouble("yaw"), (float) exitSec.getDouble("pitch"));
        }
        // The countdown starts from load time, not from savedAt, so every load restarts a full
        // interval.
        arena.armNext();
        return arena;
    }

    /** Writes everything that belongs in the config fragment of this arena. */
    public void write(ConfigurationSection sec) {
        sec.set("world", box.world());
        sec.set("min.x", box.minX());
        sec.set("min.y", box.minY());
        sec.set("min.z", box.minZ());
        sec.set("max.x", box.maxX());
        sec.set("max.y", box.maxY());
        sec.set("max.z", box.maxZ());
        sec.set("interval-minutes", intervalMinutes);
        sec.set("mode", mode);
        sec.set("announce", announce);
        sec.set("wait-while-occupied", waitWhileOccupied);
        sec.set("wait-retry-seconds", waitRetrySeconds);
        sec.set("wait-max-seconds", waitMaxSeconds);
        sec.set("protect-build", protectBuild);
        sec.set("track-changes", trackChanges);
        sec.set("blocks", blocks);
        sec.set("saved-at", savedAt);
        if (exit == null) {
            // Setting the path to null removes the whole exit subsection, so a cleared exit leaves
            // no stale coordinates behind.
            sec.set("exit", null);
        } else {
            sec.set("exit.world", exit.world());
            sec.set("exit.x", exit.x());
            sec.set("exit.y", exit.y());
            sec.set("exit.z", exit.z());
            sec.set("exit.yaw", exit.yaw());
            sec.set("exit.pitch", exit.pitch());
        }
    }

    public String name() { return name; }
    public Cuboid box() { return box; }
    public void box(Cuboid box) { this.box = box; }
    public int intervalMinutes() { return intervalMinutes; }

    public void intervalMinutes(int minutes) {
        this.intervalMinutes = Math.max(0, minutes);
        // Changing the interval restarts the countdown from now and clears the warning mark.
        armNext();
    }

    public String mode() { return mode; }
    /**
     * Locale.ROOT keeps the lowercasing independent of the server's default locale.
     */
    public void mode(String mode) { this.mode = mode.toLowerCase(Locale.ROOT); }
    public boolean announce() { return announce; }
    public void announce(boolean announce) { this.announce = announce; }
    public Spot exit() { return exit; }
    public void exit(Spot exit) { this.exit = exit; }
    public boolean waitWhileOccupied() { return waitWhileOccupied; }
    public void waitWhileOccupied(boolean waitWhileOccupied) { this.waitWhileOccupied = waitWhileOccupied; }
    public int waitRetrySeconds() { return waitRetrySeconds; }
    public int waitMaxSeconds() { return waitMaxSeconds; }
    public boolean protectBuild() { return protectBuild; }
    public void protectBuild(boolean protectBuild) { this.protectBuild = protectBuild; }
    public boolean trackChanges() { return trackChanges; }
    public void trackChanges(boolean trackChanges) { this.trackChanges = trackChanges; }
    public long blocks() { return blocks; }
    public long savedAt() { return savedAt; }

    public void saved(long blocks) {
        this.blocks = blocks;
        // Stamps the current time along with the block count.
        this.savedAt = System.currentTimeMillis();
    }

    /** Starts or silences the timer according to the interval. */
    public void armNext() {
        // An interval of 15 gives now + 900000 ms. The long literal makes the multiplication run
        // in long, so large intervals cannot overflow int.
        this.nextResetAt = intervalMinutes <= 0 ? 0 : System.currentTimeMillis() + intervalMinutes * 60000L;
        this.lastWarned = -1;
    }

    /** Schedules the next reset the given number of seconds from now. */
    public void armIn(long seconds) {
        // Negative seconds clamp to 0, which makes the arena due at once.
        this.nextResetAt = System.currentTimeMillis() + Math.max(0, seconds) * 1000L;
        this.lastWarned = -1;
    }

    /** -1 when no reset is scheduled. */
    public long secondsUntilReset() {
        if (nextResetAt == 0) return -1;
        // Rounds up, so 1500 ms left gives (1500 + 999) / 1000 = 2 seconds. Once the deadline
        // passes, the negative result clamps to 0.
        return Math.max(0, (nextResetAt - System.currentTimeMillis() + 999) / 1000);
    }

    public boolean due() {
        // An unarmed timer (0) is never due.
        return nextResetAt != 0 && System.currentTimeMillis() >= nextResetAt;
    }

    /** True only when the mark differs from the last one seen, so a warning fires a single time. */
    public boolean warnOnce(int mark) {
        // warnOnce(30) returns true the first time and false on repeats, until a different mark
        // arrives or the timer is re-armed.
        if (lastWarned == mark) return false;
        lastWarned = mark;
        return true;
    }

    public void resetHappened() {
        // Re-arms from the configured interval, so a one-off delay set by armIn does not repeat.
        armNext();
    }
}
