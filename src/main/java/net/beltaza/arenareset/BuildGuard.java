/*
 * Keeps arenas' saved builds intact by cancelling world-change events or trimming the blocks they
 * affect. sync() gathers the protecting arenas on the caller's thread and hands them to an async
 * apply(). Under a lock and a ticket check, apply() loads each snapshot into a BuildIndex, keeping
 * one whose file stamp is unchanged, and publishes the result as an immutable list. Every event
 * handler reads only that list through owner(), which finds an index whose box holds the block and
 * whose saved material still matches it. Refusals to players are throttled per player, and a
 * bypass counts only while its permission is held.
 */
package net.beltaza.arenareset;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.beltaza.arenareset.lib.platform.Scheduler;

import org.bukkit.ExplosionResult;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.data.Waterlogged;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.block.SpongeAbsorbEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Protects the saved build of arenas with {@code protect-build} on.
 * <p>
 * A block is protected while it still matches the arena's saved snapshot. Breaking, bucket
 * filling, explosions, fire, liquid flow, pistons, entities and sponges may not change such a
 * block. An arena without a saved snapshot is never protected. Players with the bypass
 * permission can toggle a bypass for themselves.
 */
public final class BuildGuard implements Listener {

    /**
     * Checked on every use, together with skarenareset.admin.
     */
    public static final String BYPASS = "skarenareset.bypass";

    private final ArenaResetPlugin plugin;

    /** One loaded snapshot and the file stamp it was read from, so an unchanged file is not read again. */
    private record Loaded(BuildIndex index, long modified, long length) {
    }

    /**
     * What one pass should load: an arena name and the path of its snapshot file, resolved on the
     * calling thread.
     */
    private record Want(String name, File file) {
    }

    /** Keyed by arena name. */
    private final Map<String, Loaded> loaded = new ConcurrentHashMap<>();
    /**
     * Replaced whole by publish() and never changed in place, so a handler that reads it once sees
     * one consistent pass.
     */
    private volatile List<BuildIndex> active = List.of();
    /**
     * UUIDs that have toggled the bypass on; it takes effect only together with mayBypass.
     */
    private final Set<UUID> bypass = ConcurrentHashMap.newKeySet();
    /**
     * Last refusal time in milliseconds per player, for the two-second throttle; the entry is
     * removed on quit.
     */
    private final Map<UUID, Long> lastTold = new ConcurrentHashMap<>();
    /** Applies passes one at a time; a pass older than the last applied one is dropped. */
    private final Object lock = new Object();
    /**
     * Hands out increasing pass numbers. applied, the last number used, is read and written only
     * under lock.
     */
    private final AtomicLong tickets = new AtomicLong();
    private long applied;
    /**
     * Arenas already warned about a missing snapshot. An arena leaves this set once its file
     * appears or it stops protecting.
     */
    private final Set<String> warnedMissing = ConcurrentHashMap.newKeySet();

    public BuildGuard(ArenaResetPlugin plugin) {
        this.plugin = plugin;
    }

    // -------------------------------------------------------------------------------------
    //  Loading
    // -------------------------------------------------------------------------------------

    /**
     * Re-mark the build protections to match {@code arenas}: files are read off-thread and only
     * when they changed, and arenas that left or stopped protecting are forgotten. Each call takes
     * a ticket, and a pass that arrives after a newer one was applied is ignored.
     */
    public void sync(Collection<Arena> arenas) {
        List<Want> wants = new ArrayList<>();
        for (Arena arena : arenas) {
            if (!arena.protectBuild()) continue;
            // The file is resolved now, on the caller's thread, so the async pass does not have to
            // call back into the manager.
            wants.add(new Want(arena.name(), plugin.manager().snapshotFile(arena.name())));
        }
        // Taken before scheduling, so tickets follow call order even when the async tasks run out
        // of order.
        long ticket = tickets.incrementAndGet();
        Scheduler.async(plugin, () -> apply(ticket, wants));
    }

    private void apply(long ticket, List<Want> wants) {
        synchronized (lock) {
            // A newer pass has already been applied.
            if (ticket < applied) return;
            // Example: two sync calls get tickets 1 and 2. If pass 2 runs first, applied becomes
            // 2, and pass 1 then returns above without touching anything.
            applied = ticket;
            // Forget arenas that are no longer on the list.
            Set<String> alive = new HashSet<>();
            for (Want want : wants) alive.add(want.name());
            // Done before loading, so an arena removed from the config loses its protection in
            // this same pass.
            loaded.keySet().retainAll(alive);
            warnedMissing.retainAll(alive);

            for (Want want : wants) {
                File file = want.file();
                if (!file.isFile()) {
                    // No snapshot, nothing to protect. Warned once per arena.
                    loaded.remove(want.name());
                    // Set.add is true only the first time, so the warning is logged once until the
                    // file shows up.
                    if (warnedMissing.add(want.name())) {
                        plugin.getLogger().warning("Arena '" + want.name() + "' has protect-build on but no "
                                + "saved blocks - nothing is protected until you /skarena save "
                                + want.name() + ".");
                    }
                    continue;
                }
                warnedMissing.remove(want.name());
                long modified = file.lastModified();
                long length = file.length();
                Loaded held = loaded.get(want.name());
                // The same modification time and length means the file is taken as unchanged, and
                // its index is kept without reading it.
                if (held != null && held.modified() == modified && held.length() == length) continue;

                try {
                    BuildIndex index = BuildIndex.of(want.name(), Snapshot.read(file));
                    loaded.put(want.name(), new Loaded(index, modified, length));
                    plugin.getLogger().info("Arena '" + want.name() + "': build protection active, "
                            + index.box().volume() + " blocks indexed, "
                            + Math.max(1, index.bytes() / 1024) + " KB in memory.");
                } catch (IOException | RuntimeException failure) {
                    // One unreadable snapshot turns off only its own arena's protection.
                    loaded.remove(want.name());
                    // The old index was removed first, so a file that can no longer be read
                    // protects nothing rather than keeping stale data.
                    plugin.getLogger().warning("Arena '" + want.name() + "': build protection is OFF, the saved "
                            + "blocks could not be read (" + failure.getMessage() + "). Save the arena again.");
                }
            }
            // Published once at the end, so handlers keep seeing the previous list until the whole
            // pass is done.
            publish();
        }
    }

    /** The live list, rebuilt from the loaded set and published to the event thread. */
    private void publish() {
        List<BuildIndex> built = new ArrayList<>(loaded.size());
        for (Loaded held : loaded.values()) built.add(held.index());
        // An immutable copy, so the event thread can iterate it while the next pass builds its
        // own.
        active = List.copyOf(built);
    }

    // -------------------------------------------------------------------------------------
    //  Bypass
    // -------------------------------------------------------------------------------------

    /**
     * Toggle a player's bypass, or set it when {@code forced} is not null. @return the new state.
     * The permission is checked again every time the bypass is used.
     */
    public boolean bypass(Player player, Boolean forced) {
        UUID id = player.getUniqueId();
        // null toggles the stored state; TRUE or FALSE sets it regardless of what it was.
        boolean on = forced == null ? !bypass.contains(id) : forced;
        if (on) bypass.add(id);
        else bypass.remove(id);
        return on;
    }

    private boolean passes(Player player) {
        // Both the toggle and the permission are needed. A player who loses the permission
        // therefore loses the bypass without the set being cleared.
        return player != null && bypass.contains(player.getUniqueId()) && mayBypass(player);
    }

    /** Whether the player currently holds a permission that allows the bypass. */
    private static boolean mayBypass(Player player) {
        return player.hasPermission(BYPASS) || player.hasPermission("skarenareset.admin");
    }

    // -------------------------------------------------------------------------------------
    //  Protection
    // -------------------------------------------------------------------------------------

    /** The arena index that owns {@code block}, or null when the block is not a protected original. */
    private BuildIndex owner(Block block) {
        // Read into a local once, so a publish during the loop cannot change the list mid-search.
        List<BuildIndex> indexes = active;
        if (indexes.isEmpty() || block == null) return null;
        int x = block.getX();
        int y = block.getY();
        int z = block.getZ();
        String world = null;
        Material current = null;
        for (BuildIndex index : indexes) {
            // The world name is fetched once, on the first index; the block type is fetched only
            // once some box actually contains the block.
            if (world == null) world = block.getWorld().getName();
            if (!index.contains(world, x, y, z)) continue;
            if (current == null) current = block.getType();
            // A block whose material no longer matches the snapshot is not an original, so blocks
            // placed over the saved build can still be broken. Where arenas overlap, the first
            // matching index in the list wins.
            if (index.original(x, y, z, current)) return index;
        }
        return null;
    }

    /** Tell a player, once every two seconds at most - a player can break blocks in fast succession. */
    private void refuse(Player player, BuildIndex index) {
        long now = System.currentTimeMillis();
        Long last = lastTold.get(player.getUniqueId());
        // Example: refused at 1000 ms, then at 2500 ms (1500 < 2000, silent, stamp kept), then at
        // 3100 ms (2100, told, stamp reset).
        if (last != null && now - last < 2000L) return;
        lastTold.put(player.getUniqueId(), now);
        // Players who hold a bypass permission get the build-protected-staff message instead.
        plugin.message(player, mayBypass(player)
                        ? "build-protected-staff" : "build-protected", Map.of("arena", index.arena()));
        plugin.cue(player, "deny");
    }

    // --- the obvious ones ----------------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        if (active.isEmpty()) return;
        BuildIndex owner = owner(event.getBlock());
        // The owner is looked up before the bypass check, so permissions are asked only for
        // protected blocks.
        if (owner == null || passes(event.getPlayer())) return;
        event.setCancelled(true);
        refuse(event.getPlayer(), owner);
    }

    /**
     * Filling a bucket from an owned block is refused, except taking water out of a waterlogged
     * block that the snapshot saved without water.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        if (active.isEmpty()) return;
        Block block = event.getBlock();
        BuildIndex owner = owner(block);
        if (owner == null || passes(event.getPlayer())) return;
        // Example: a stair saved without water that a player has since filled still matches by
        // material, so it is owned, but taking that water back out is allowed. A stair saved
        // waterlogged is refused.
        if (block.getBlockData() instanceof Waterlogged waterlogged
                && waterlogged.isWaterlogged()
                && !owner.savedWaterlogged(block.getX(), block.getY(), block.getZ())) {
            return;
        }
        event.setCancelled(true);
        refuse(event.getPlayer(), owner);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (active.isEmpty() || !destroys(event)) return;
        // Owned blocks are dropped from the blast list, so the explosion still happens and breaks
        // everything else.
        event.blockList().removeIf(block -> owner(block) != null);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        if (active.isEmpty() || !destroys(event)) return;
        event.blockList().removeIf(block -> owner(block) != null);
    }

    /** Where {@code getExplosionResult} is missing, every explosion counts as destructive. */
    private static boolean destroys(EntityExplodeEvent event) {
        try {
            return destroys(event.getExplosionResult());
        } catch (LinkageError none) {
            return true;
        }
    }

    private static boolean destroys(BlockExplodeEvent event) {
        try {
            return destroys(event.getExplosionResult());
        } catch (LinkageError none) {
            return true;
        }
    }

    /** {@code KEEP} and {@code TRIGGER_BLOCK} leave every block where it is. */
    private static boolean destroys(ExplosionResult result) {
        // Any other result, including null, counts as destructive.
        return result != ExplosionResult.KEEP && result != ExplosionResult.TRIGGER_BLOCK;
    }

    // --- the ones a guard misses ---------------------------------------------------------

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        if (active.isEmpty()) return;
        // Fire is cancelled without a message; there is no player to tell.
        if (owner(event.getBlock()) != null) event.setCancelled(true);
    }

    /**
     * Liquid may not flow into an owned block; flowing into air, water or lava is left alone.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onFlow(BlockFromToEvent event) {
        if (active.isEmpty()) return;
        Block destination = event.getToBlock();
        Material type = destination.getType();
        // Checked before owner(), so ordinary flow through open space costs no index lookup.
        if (type.isAir() || type == Material.WATER || type == Material.LAVA) return;
        if (owner(destination) != null) event.setCancelled(true);
    }

    /**
     * A piston outside the build may not move owned blocks; a piston that is itself part of the
     * build is left alone.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        if (movesBuild(event.getBlock(), event.getBlocks())) event.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        if (movesBuild(event.getBlock(), event.getBlocks())) event.setCancelled(true);
    }

    private boolean movesBuild(Block piston, List<Block> moved) {
        if (active.isEmpty() || moved.isEmpty()) return false;
        // Example: a piston built into the arena may push the arena's blocks. A piston standing
        // outside is stopped if even one moved block is owned.
        if (owner(piston) != null) return false;
        for (Block block : moved) {
            if (owner(block) != null) return true;
        }
        return false;
    }

    /**
     * Entities other than falling blocks may not change an owned block. A player is told why;
     * anything else is cancelled silently.
     */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onEntityChange(EntityChangeBlockEvent event) {
        if (active.isEmpty()) return;
        Entity entity = event.getEntity();
        // Falling blocks are let through both when they start to fall and when they land, so
        // gravity blocks of the build can still fall.
        if (entity instanceof FallingBlock) return;
        Block block = event.getBlock();
        // A change to the same material is no edit.
        if (block.getType() == event.getTo()) return;
        BuildIndex owner = owner(block);
        if (owner == null) return;
        if (entity instanceof Player player) {
            if (passes(player)) return;
            event.setCancelled(true);
            refuse(player, owner);
            return;
        }
        // Mobs and other non-player entities are stopped without a message.
        event.setCancelled(true);
    }

    /** A sponge may not dry owned blocks; the rest of what it absorbs is left alone. */
    @EventHandler(priority = EventPriority.LOW, ignoreCancelled = true)
    public void onSponge(SpongeAbsorbEvent event) {
        if (active.isEmpty()) return;
        // Each entry is a block state; its getBlock() is the world block that owner() checks.
        event.getBlocks().removeIf(state -> owner(state.getBlock()) != null);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the throttle stamp so the map does not keep players who left; a bypass toggle is
        // kept.
        lastTold.remove(event.getPlayer().getUniqueId());
    }
}
