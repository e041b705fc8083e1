/*
 * Wires the plugin together in start(). Settings and the wand are built from the config, and the
 * ArenaManager loads the arenas. Next the listener, BuildGuard and ChangeTracker are registered
 * and fed the arena list, /skarena gets its handler, and placeholders are hooked when
 * PlaceholderAPI is present. Only after all that does the reset timer start. reload() repeats the
 * config, wand, arena and sync steps in the same order on a running server. The class also keeps
 * each player's two wand corners and turns them into a Cuboid when both lie in one world.
 */
package net.beltaza.arenareset;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.arenareset.lib.item.Items;
import net.beltaza.arenareset.lib.platform.Scheduler;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.PluginCommand;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * SKArenaReset - arenas defined as cuboids that are restored from a saved snapshot on a timer.
 */
public final class ArenaResetPlugin extends ArenaResetBase {

    /**
     * Volatile because reload swaps in a new Settings while other threads may be reading it.
     */
    private volatile Settings settings;
    private ArenaManager manager;
    private BuildGuard guard;
    private ChangeTracker tracker;
    /**
     * Two corners per player UUID, at index 0 and 1; a slot stays null until that corner is
     * picked.
     */
    private final Map<UUID, Location[]> selection = new ConcurrentHashMap<>();
    private NamespacedKey wandKey;
    private ItemStack wand;
    private volatile boolean ticketWarned;

    @Override
    protected void start() {
        // Must exist before buildWand, which stamps this key onto the wand.
        wandKey = new NamespacedKey(this, "wand");
        settings = Settings.read(config().yaml());
        buildWand();

        manager = new ArenaManager(this);
        manager.load();
        getServer().getPluginManager().registerEvents(new ArenaListener(this), this);

        guard = new BuildGuard(this);
        getServer().getPluginManager().registerEvents(guard, this);
        // The guard reads plugin.manager() when it syncs, so it has to come after the manager is
        // loaded.
        guard.sync(manager.all());

        tracker = new ChangeTracker(this);
        getServer().getPluginManager().registerEvents(tracker, this);
        tracker.sync(manager.all());

        ArenaCommand root = new ArenaCommand(this);
        PluginCommand command = getCommand("skarena");
        // Thrown out of start(), this disables the plugin through the base class.
        if (command == null) throw new IllegalStateException("Command /skarena is missing from plugin.yml");
        command.setExecutor(root);
        command.setTabCompleter(root);

        // Placeholders are registered only when PlaceholderAPI is present.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (ArenaResetPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skarenareset_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion - %skarenareset_...% is unavailable.");
            }
        }

        // Started last, once every listener and the command are in place.
        manager.startTimer();
        getLogger().info("SKArenaReset ready - " + manager.count() + " arena(s) on record"
                + (Scheduler.folia() ? ", running on Folia." : "."));
    }

    @Override
    protected void stop() {
        if (manager != null) manager.shutdown();
    }

    /** Re-reads the configuration, sounds, wand and arenas without a restart. */
    public void reload() {
        config().load(true);
        reloadSounds();
        settings = Settings.read(config().yaml());
        buildWand();
        // The arenas are reloaded before the guard and tracker sync, because both are then handed
        // manager.all().
        manager.reload();
        // Re-marked from the snapshots on disk, because a reload may have changed which arenas
        // protect their build.
        guard.sync(manager.all());
        tracker.sync(manager.all());

        // Restart the countdown on the reloaded arenas.
        Scheduler.global(this, manager::startTimer);
    }

    public Settings settings() { return settings; }

    public ArenaManager manager() { return manager; }

    public BuildGuard guard() { return guard; }

    public ChangeTracker tracker() { return tracker; }

    private void buildWand() {
        ItemStack built = Items.read(config().yaml().getConfigurationSection("wand"), getLogger(), Map.of());
        // Falls back to a plain golden axe when the config yields no item.
        if (built == null) built = new ItemStack(Material.GOLDEN_AXE);
        ItemMeta meta = built.getItemMeta();
        // Without meta the key cannot be stored, and isWand will then not recognise that item.
        if (meta != null) {
            meta.getPersistentDataContainer().set(wandKey, PersistentDataType.BYTE, (byte) 1);
            built.setItemMeta(meta);
        }
        wand = built;
    }

    /** A copy - the original must never reach a player's hand. */
    public ItemStack wand() {
        return wand.clone();
    }

    /** The wand is recognised by the key stored on its meta, not by its material or name. */
    public boolean isWand(ItemStack item) {
        // Air and items without meta are rejected before getItemMeta is asked.
        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return false;
        ItemMeta meta = item.getItemMeta();
        return meta != null && meta.getPersistentDataContainer().has(wandKey, PersistentDataType.BYTE);
    }

    public void select(UUID player, int corner, Location location) {
        // corner must be 0 or 1. The location is cloned, so later changes to the caller's object
        // do not move the stored corner.
        selection.computeIfAbsent(player, key -> new Location[2])[corner] = location.clone();
    }

    public Location[] selection(UUID player) {
        return selection.get(player);
    }

    public void clearSelection(UUID player) {
        selection.remove(player);
    }

    public Cuboid selectionBox(UUID player) {
        Location[] corners = selection.get(player);
        // A missing corner, a corner with no world, or corners in two worlds all yield null;
        // selectionCrossesWorlds tells the last case apart.
        if (corners == null || corners[0] == null || corners[1] == null) return null;
        if (corners[0].getWorld() == null || corners[1].getWorld() == null
                || !corners[0].getWorld().equals(corners[1].getWorld())) return null;
        return Cuboid.between(corners[0], corners[1]);
    }

    public boolean selectionCrossesWorlds(UUID player) {
        Location[] corners = selection.get(player);
        return corners != null && corners[0] != null && corners[1] != null
                && corners[0].getWorld() != null && corners[1].getWorld() != null
                && !corners[0].getWorld().equals(corners[1].getWorld());
    }

    /** Logs, once, that chunks could not be held loaded; resets still run on loaded chunks. */
    public void chunkTicketFailed(Throwable failure) {
        // Once set, the flag is never cleared on this instance, so later failures log nothing.
        if (ticketWarned) return;
        ticketWarned = true;
        getLogger().info("This server does not let a plugin hold chunks loaded from here ("
                + failure + "). Resets still work while the arena's chunks are loaded; a run that stalls is reported and stopped.");
    }
}
