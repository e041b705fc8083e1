/*
 * Handles two player flows: admins holding the wand click blocks to record the two corners of a
 * selection and are told its size, and non-admins are stopped from moving into any location the
 * manager reports as blocked, with a rate-limited notice. Per-player state sits in the plugin's
 * selection store and the local timestamp map, and both are cleared when the player quits.
 */
package net.beltaza.arenareset;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

/** Wand point capture + the in-match entry lockdown. */
public final class ArenaListener implements Listener {

    private final ArenaResetPlugin plugin;
    /** When each player was last shown the "entry blocked" reason, for throttling. */
    private final Map<UUID, Long> lastTold = new ConcurrentHashMap<>();

    public ArenaListener(ArenaResetPlugin plugin) {
        this.plugin = plugin;
    }

    // ---- Wand: set the two corner points ------------------------------------

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Block interaction fires once per hand — only the main hand sets corners.
        if (event.getHand() != EquipmentSlot.HAND) return;
        Block block = event.getClickedBlock();
        if (block == null || !plugin.isWand(event.getItem())) return;

        Player player = event.getPlayer();
        if (!player.hasPermission("skarenareset.admin")) return;

        int index;
        // Left click sets corner 0 and right click sets corner 1, so left-clicking a block stores
        // its location as the first corner.
        switch (event.getAction()) {
            case LEFT_CLICK_BLOCK -> index = 0;
            case RIGHT_CLICK_BLOCK -> index = 1;
            default -> { return; } // air / physical — not a corner pick
        }
        // Handling it ourselves: stop the vanilla block action too.
        event.setCancelled(true);

        Location point = block.getLocation();
        plugin.select(player.getUniqueId(), index, point);
        plugin.cue(player, "click");
        // selectionBox may return null, in which case the blocks and size placeholders show "-"
        // instead of a number.
        Cuboid sel = plugin.selectionBox(player.getUniqueId());
        plugin.message(player, index == 0 ? "corner-1" : "corner-2",
            Map.of(
                "world", point.getWorld() == null ? "?" : point.getWorld().getName(),
                "x", String.valueOf(point.getBlockX()),
                "y", String.valueOf(point.getBlockY()),
                "z", String.valueOf(point.getBlockZ()),
                "blocks", sel == null ? "-" : String.valueOf(sel.volume()),
                "size", sel == null ? "-" : sel.size()));
    }

    // ---- Entry lockdown ------------------------------------------------------

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location to = event.getTo();
        // Most moves end outside any blocked area and leave here before the second lookup and the
        // permission check run.
        if (to == null || !plugin.manager().blocked(to)) return;
        // Already inside a locked region: let them walk out freely.
        if (plugin.manager().blocked(event.getFrom())) return;

        Player player = event.getPlayer();
        if (player.hasPermission("skarenareset.admin")) return;

        // Cancelling a move keeps the player at the from location, so they are held at the edge of
        // the region.
        event.setCancelled(true);
        long now = System.currentTimeMillis();
        Long last = lastTold.get(player.getUniqueId());
        // The notice goes out at most once per 3000 ms: pushes at 0, 1000 and 3500 ms give a
        // message at 0 and 3500 only, since 1000 - 0 is not over 3000.
        if (last == null || now - last > 3000) {
            lastTold.put(player.getUniqueId(), now);
            plugin.message(player, "entry-blocked");
            plugin.cue(player, "deny");
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Removing both entries keeps the selection store and the throttle map from keeping data
        // for players who have left.
        plugin.clearSelection(event.getPlayer().getUniqueId());
        lastTold.remove(event.getPlayer().getUniqueId());
    }
}
