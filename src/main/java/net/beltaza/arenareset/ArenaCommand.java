/*
 * Handles the plugin's one command and its tab completion. onCommand picks a handler from the
 * first argument, and each handler follows the same order: check the permission (and, where
 * needed, that the sender is a player), look up the arena by name, change arena or manager state,
 * persist with manager().save(), then reply with a message key and a sound cue. Changes to
 * protection or change tracking also pass the full arena list to the guard or the tracker after
 * saving. onTabComplete offers suggestions for the same subcommands at the same argument positions
 * and filters them by the typed prefix.
 */
package net.beltaza.arenareset;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.arenareset.lib.text.Text;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Keeps no state per sender; selections, arenas, runs and settings are all reached through the
 * plugin.
 */
public final class ArenaCommand implements CommandExecutor, TabCompleter {

    /**
     * These are the first-argument suggestions for tab completion. The aliases del and remove,
     * which onCommand also accepts, are not listed, so completion only offers delete.
     */
    private static final List<String> SUB = List.of(
            "wand", "pos1", "pos2", "save", "reset", "cancel", "delete", "list", "info",
            "interval", "mode", "exit", "announce", "wait", "protect", "track", "bypass",
            "reload", "help");

    private final ArenaResetPlugin plugin;

    public ArenaCommand(ArenaResetPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String alias, String[] args) {
        // With no arguments the help is shown. help is itself gated by the reset permission, so a
        // sender without it gets no-permission instead.
        if (args.length == 0) {
            help(sender);
            return true;
        }
        // Root-locale lowercasing makes the match ignore case the same way under any server
        // locale. Unknown words fall back to help, and the method always returns true, so Bukkit
        // never prints the plugin.yml usage text.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "wand" -> wand(sender);
            case "pos1" -> pos(sender, 0);
            case "pos2" -> pos(sender, 1);
            // arg yields null for a missing position, and each handler turns that null into its
            // own usage or error message.
            case "save" -> save(sender, arg(args, 1));
            // reset receives the whole array so it can scan for flags from the third argument
            // onward.
            case "reset" -> reset(sender, arg(args, 1), args);
            case "cancel" -> cancel(sender, arg(args, 1));
            case "delete", "del", "remove" -> delete(sender, arg(args, 1));
            case "list" -> list(sender);
            case "info" -> info(sender, arg(args, 1));
            case "interval" -> interval(sender, arg(args, 1), arg(args, 2));
            case "mode" -> mode(sender, arg(args, 1), arg(args, 2));
            case "exit" -> exit(sender, arg(args, 1), arg(args, 2));
            case "announce" -> announce(sender, arg(args, 1), arg(args, 2));
            case "wait" -> waitToggle(sender, arg(args, 1), arg(args, 2));
            case "protect" -> protect(sender, arg(args, 1), arg(args, 2));
            case "track" -> track(sender, arg(args, 1), arg(args, 2));
            case "bypass" -> bypass(sender, arg(args, 1));
            case "reload" -> reload(sender);
            default -> help(sender);
        }
        return true;
    }

    // ---- Auswahl ---------------------------------------------------------

    private void wand(CommandSender sender) {
        Player player = spieler(sender);
        if (player == null || !darf(sender, "skarenareset.admin")) {
            return;
        }
        // firstEmpty returns -1 when there is no free slot. Without this check addItem could leave
        // the wand out while the player is still told wand-given.
        if (player.getInventory().firstEmpty() < 0) {
            plugin.message(player, "inventory-full");
            plugin.cue(player, "deny");
            return;
        }
        player.getInventory().addItem(plugin.wand());
        plugin.message(player, "wand-given");
        plugin.cue(player, "success");
    }

    private void pos(CommandSender sender, int corner) {
        Player player = spieler(sender);
        if (player == null || !darf(sender, "skarenareset.admin")) {
            return;
        }
        Location loc = player.getLocation();
        // The corner is stored under the player's UUID. selectionBox is null until both corners
        // exist in one world, so the reply shows "-" for blocks and size after only the first
        // corner.
        plugin.select(player.getUniqueId(), corner, loc);

        Cuboid sel = plugin.selectionBox(player.getUniqueId());
        plugin.message(player, corner == 0 ? "corner-1" : "corner-2", Map.of(
                "world", loc.getWorld() == null ? "?" : loc.getWorld().getName(),
                "x", String.valueOf(loc.getBlockX()),
                "y", String.valueOf(loc.getBlockY()),
                "z", String.valueOf(loc.getBlockZ()),
                "blocks", sel == null ? "-" : String.valueOf(sel.volume()),
                "size", sel == null ? "-" : sel.size()));
        plugin.cue(player, "click");
    }

    // ---- Arenen ----------------------------------------------------------

    private void save(CommandSender sender, String name) {
        Player player = spieler(sender);
        if (player == null || !darf(sender, "skarenareset.admin")) {
            return;
        }
        if (name == null) {
            plugin.message(sender, "usage-save");
            return;
        }
        // The checks run from cheapest to most costly: the name, then the busy state, the
        // selection and the size limit. Only a request that passes all of them reaches capture.
        if (!ArenaManager.validName(name)) {
            plugin.message(sender, "name-invalid", Map.of("arena", name));
            plugin.cue(sender, "deny");
            return;
        }
        // A name the manager reports as busy is refused before the selection is read, so capture
        // never starts on an arena that is busy.
        if (plugin.manager().busy(name)) {
            plugin.message(sender, "reset-already-running", Map.of("arena", name));
            plugin.cue(sender, "deny");
            return;
        }

        Cuboid sel = plugin.selectionBox(player.getUniqueId());
        if (sel == null) {
            // A null box has two causes, and the reply tells them apart: corners in different
            // worlds, or a corner that is missing.
            plugin.message(sender, plugin.selectionCrossesWorlds(player.getUniqueId())
                    ? "selection-worlds" : "selection-missing");
            plugin.cue(sender, "deny");
            return;
        }

        long limit = plugin.settings().maxBlocks();
        // The comparison uses the full cuboid volume. For example, a 100x50x100 selection is
        // 500000 blocks and is refused under a limit of 250000.
        if (sel.volume() > limit) {
            plugin.message(sender, "selection-too-big", Map.of(
                    "blocks", String.valueOf(sel.volume()),
                    "limit", String.valueOf(limit),
                    "size", sel.size()));
            plugin.cue(sender, "deny");
            return;
        }

        // An existing arena keeps its interval, mode and toggles and only gets the new box.
        // Capture then runs the same way for a new arena or a re-measured one.
        Arena arena = plugin.manager().arena(name);
        if (arena == null) {
            arena = plugin.manager().create(name, sel);
        } else {
            arena.box(sel);  // bestehende Arena nur neu vermessen
        }
        plugin.manager().capture(sender, arena);
    }

    private void reset(CommandSender sender, String name, String[] args) {
        if (!darf(sender, "skarenareset.reset")) {
            return;
        }
        Arena arena = finde(sender, name);
        if (arena == null) {
            return;
        }

        boolean now = false;
        boolean full = false;
        // Flags may come in any order and any case, and unknown words are ignored. For example,
        // "reset pvp FULL now" sets both now and full.
        for (int i = 2; i < args.length; i++) {
            String flag = args[i].toLowerCase(Locale.ROOT);
            now |= flag.equals("now");
            full |= flag.equals("full");
        }
        plugin.manager().requestReset(sender, arena, now, full);
    }

    private void cancel(CommandSender sender, String name) {
        if (!darf(sender, "skarenareset.reset")) {
            return;
        }
        Arena arena = finde(sender, name);
        if (arena == null) {
            return;
        }

        // Vorlauf abbrechen
        if (plugin.manager().cancelCountdown(arena.name())) {
            plugin.message(sender, "countdown-cancelled", Map.of("arena", arena.name()));
            plugin.cue(sender, "success");
            return;
        }

        if (plugin.manager().cancel(arena.name())) {
            plugin.message(sender, "reset-cancelled", Map.of("arena", arena.name()));
            plugin.cue(sender, "success");
        } else {
            plugin.message(sender, "reset-not-running", Map.of("arena", arena.name()));
            plugin.cue(sender, "deny");
        }
    }

    private void delete(CommandSender sender, String name) {
        if (!darf(sender, "skarenareset.admin")) {
            return;
        }
        Arena arena = finde(sender, name);
        if (arena == null) {
            return;
        }
        // Deletion is refused while the manager reports the arena busy, so an arena is never
        // removed in the middle of a run.
        if (plugin.manager().busy(arena.name())) {
            plugin.message(sender, "reset-already-running", Map.of("arena", arena.name()));
            plugin.cue(sender, "deny");
            return;
        }
        plugin.manager().remove(arena);
        plugin.message(sender, "arena-deleted", Map.of("arena", arena.name()));
        plugin.cue(sender, "success");
    }

    private void list(CommandSender sender) {
        if (!darf(sender, "skarenareset.reset")) {
            return;
        }
        List<Arena> arenas = plugin.manager().all();
        if (arenas.isEmpty()) {
            plugin.message(sender, "list-empty");
            return;
        }

        plugin.message(sender, "list-header", Map.of("count", String.valueOf(arenas.size())));
        for (Arena arena : arenas) {
            // A non-null run means a reset is in progress for this arena. It supplies the percent
            // and selects the running variant of the entry.
            ArenaManager.Run run = plugin.manager().run(arena.name());
            Map<String, String> values = new HashMap<>(8);
            values.put("arena", arena.name());
            values.put("world", arena.box().world());
            values.put("blocks", String.valueOf(arena.blocks()));
            values.put("mode", arena.mode());
            values.put("next", plugin.settings().time().format(arena.secondsUntilReset()));
            values.put("percent", run == null ? "0" : String.valueOf(run.percent()));
            plugin.message(sender, run == null ? "list-entry" : "list-entry-running", values);
        }
    }

    private void info(CommandSender sender, String name) {
        if (!darf(sender, "skarenareset.reset")) {
            return;
        }
        Arena arena = finde(sender, name);
        if (arena == null) {
            return;
        }

        Cuboid box = arena.box();
        ArenaManager.Run run = plugin.manager().run(arena.name());
        Settings s = plugin.settings();

        // Map.of holds at most ten pairs, so this larger placeholder set is built in a HashMap.
        Map<String, String> values = new HashMap<>(16);
        values.put("arena", arena.name());
        values.put("world", box.world());
        values.put("min", box.minX() + " " + box.minY() + " " + box.minZ());
        values.put("max", box.maxX() + " " + box.maxY() + " " + box.maxZ());
        values.put("size", box.size());
        values.put("volume", String.valueOf(box.volume()));
        values.put("chunks", String.valueOf(box.chunkCount()));
        values.put("blocks", String.valueOf(arena.blocks()));
        values.put("mode", arena.mode());
        values.put("speed", String.valueOf(s.blocksPerTick(arena.mode())));
        values.put("interval", String.valueOf(arena.intervalMinutes()));
        values.put("next", s.time().format(arena.secondsUntilReset()));
        values.put("announce", String.valueOf(arena.announce()));
        values.put("wait", String.valueOf(arena.waitWhileOccupied()));
        values.put("protect", String.valueOf(arena.protectBuild()));
        values.put("track", String.valueOf(arena.trackChanges()));
        // A negative pending count is shown with the whole-area wording. Otherwise the count is
        // filled into the sections wording.
        int pending = plugin.tracker().pending(arena.name());
        values.put("compares", pending < 0 ? s.wordWholeArea()
                : Text.apply(s.wordSections(), Map.of("count", String.valueOf(pending))));
        // A negative value means there is no countdown for this arena and is shown as "-".
        long countdown = plugin.manager().countdownSeconds(arena.name());
        values.put("countdown", countdown < 0L ? "-" : s.time().format(countdown));
        // A savedAt of zero is shown as the never wording. Any other value is treated as epoch
        // milliseconds and formatted in the JVM's default time zone.
        values.put("saved", arena.savedAt() == 0L ? s.time().never()
                : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(arena.savedAt())));
        // The exit coordinates are rounded to whole numbers for display only; the stored spot
        // keeps its exact values.
        values.put("exit", arena.exit() == null ? "-"
                : arena.exit().world() + " " + Math.round(arena.exit().x()) + " "
                + Math.round(arena.exit().y()) + " " + Math.round(arena.exit().z()));
        values.put("percent", run == null ? "0" : String.valueOf(run.percent()));
        // The estimate is volume divided by blocks per tick, then by 20 ticks per second. For
        // example, 100000 blocks at 500 per tick gives 200 ticks, which is 10 seconds. Math.max
        // keeps a speed of zero from dividing by zero.
        values.put("estimate", s.time().format(box.volume() / Math.max(1, s.blocksPerTick(arena.mode())) / 20L));

        // A running reset shows its own lines. The protect and track lines are added only when the
        // arena is idle.
        plugin.messageLines(sender, run == null ? "info-lines" : "info-lines-running", values);
        if (run == null) {
            plugin.messageLines(sender, "info-lines-protect", values);
            plugin.messageLines(sender, "info-lines-track", values);
        }
    }

    // ---- Einstellungen ---------------------------------------------------

    private void interval(CommandSender sender, String name, String raw) {
        if (!darf(sender, "skarenareset.admin")) {
            return;
        }
        Arena arena = finde(sender, name);
        if (arena == null) {
            return;
        }
        // zahl has already sent number-invalid on failure, so a null result only needs to stop
        // here.
        Integer minutes = zahl(sender, raw);
        if (minutes == null) {
            return;
        }

        // Zero or negative minutes are stored as given and reported as off. A positive value also
        // reports when the next reset is due.
        arena.intervalMinutes(minutes);
        plugin.manager().save();
        if (minutes <= 0) {
            plugin.message(sender, "interval-off", Map.of("arena", arena.name()));
        } else {
            plugin.message(sender, "interval-set", Map.of(
                    "arena", arena.name(),
                    "minutes", String.valueOf(minutes),
                    "next", plugin.settings().time().format(arena.secondsUntilReset())));
        }
        plugin.cue(sender, "success");
    }

    private void mode(CommandSender sender, String name, String mode) {
        if (!darf(sender, "skarenareset.admin")) {
            return;
        }
        Arena arena = finde(sender, name);
        if (arena == null) {
            return;
        }
        Settings s = plugin.settings();

        // A missing mode appears as "null" in the reply through String.valueOf, alongside the list
        // of known modes.
        if (mode == null || !s.knowsMode(mode)) {
            plugin.message(sender, "mode-unknown", Map.of(
                    "mode", String.valueOf(mode),
                    "modes", s.modeList()));
            plugin.cue(sender, "deny");
            return;
        }

        arena.mode(mode);
        plugin.manager().save();
        // The speed and the estimate are read after the change, so they reflect the new mode,
        // using the same division as info.
        plugin.message(sender, "mode-set", Map.of(
                "arena", arena.name(),
                "mode", arena.mode(),
                "speed", String.valueOf(s.blocksPerTick(arena.mode())),
                "estimate", s.time().format(arena.box().volume()
                        / Math.max(1, s.blocksPerTick(arena.mode())) / 20L)));
        plugin.cue(sender, "success");
    }

    private void exit(CommandSender sender, String name, String value) {
        Player player = spieler(sender);
        if (player == null || !darf(sender, "skarenareset.admin")) {
            return;
        }
        Arena arena = finde(sender, name);
        if (arena == null) {
            return;
        }

        // Only clear or none removes the exit. Any other value, including a missing one, sets the
        // exit to the player's current position.
        if ("clear".equalsIgnoreCase(value) || "none".equalsIgnoreCase(value)) {
            arena.exit(null);
            plugin.manager().save();
            plugin.message(sender, "exit-cleared", Map.of("arena", arena.name()));
            plugin.cue(sender, "success");
            return;
        }

        Location loc = player.getLocation();
        // An exit inside the arena box is refused.
        if (arena.box().contains(loc)) {
            plugin.message(sender, "exit-inside", Map.of("arena", arena.name()));
            plugin.cue(sender, "deny");
            return;
        }

        // The spot is taken from the player's current location.
        arena.exit(Arena.Spot.of(loc));
        plugin.manager().save();
        plugin.message(sender, "exit-set", Map.of(
                "arena", arena.name(),
                "world", loc.getWorld() == null ? "?" : loc.getWorld().getName(),
                "x", String.valueOf(loc.getBlockX()),
                "y", String.valueOf(loc.getBlockY()),
                "z", String.valueOf(loc.getBlockZ())));
        plugin.cue(sender, "success");
    }

    private void announce(CommandSender sender, String name, String value) {
        if (!darf(sender, "skarenareset.admin")) {
            return;
        }
        // The value is parsed before the name is checked, so a missing name and an unrecognised
        // value both lead to usage-announce.
        Boolean on = schalter(value);
        if (name == null || on == null) {
            plugin.message(sender, "usage-announce");
            return;
        }

        // "all" or "*" applies the value to every arena with one save. The reply count is the
        // manager's arena count.
        if ("all".equalsIgnoreCase(name) || "*".equals(name)) {
            for (Arena arena : plugin.manager().all()) {
                arena.announce(on);
            }
            plugin.manager().save();
            plugin.message(sender, on ? "announce-all-on" : "announce-all-off",
                    Map.of("count", String.valueOf(plugin.manager().count())));
            plugin.cue(sender, "success");
            return;
        }

        Arena arena = finde(sender, name);
        if (arena == null) {
            return;
        }
        arena.announce(on);
        plugin.manager().save();
        plugin.message(sender, on ? "announce-on" : "announce-off", Map.of("arena", arena.name()));
        plugin.cue(sender, "success");
    }

    private void waitToggle(CommandSender sender, String name, String value) {
        if (!darf(sender, "skarenareset.admin")) {
            return;
        }
        Boolean on = schalter(value);
        if (name == null || on == null) {
            plugin.message(sender, "usage-wait");
            return;
        }

        if ("all".equalsIgnoreCase(name) || "*".equals(name)) {
            for (Arena arena : plugin.manager().all()) {
                arena.waitWhileOccupied(on);
            }
            plugin.manager().save();
            plugin.message(sender, on ? "wait-all-on" : "wait-all-off",
                    Map.of("count", String.valueOf(plugin.manager().count())));
            plugin.cue(sender, "success");
            return;
        }

        Arena arena = finde(sender, name);
        if (arena == null) {
            return;
        }
        arena.waitWhileOccupied(on);
        plugin.manager().save();
        plugin.message(sender, on ? "wait-on" : "wait-off", Map.of("arena", arena.name()));
        plugin.cue(sender, "success");
    }

    // ---- Schutz ----------------------------------------------------------

    private void protect(CommandSender sender, String name, String value) {
        if (!darf(sender, "skarenareset.admin")) {
            return;
        }
        Boolean on = schalter(value);
        if (name == null || on == null) {
            plugin.message(sender, "usage-protect");
            return;
        }

        if ("all".equalsIgnoreCase(name) || "*".equals(name)) {
            for (Arena arena : plugin.manager().all()) {
                arena.protectBuild(on);
            }
            plugin.manager().save();
            // After saving, the guard receives the full arena list, so its state matches the new
            // protectBuild values, whether one arena or all of them changed.
            plugin.guard().sync(plugin.manager().all());
            plugin.message(sender, on ? "protect-all-on" : "protect-all-off",
                    Map.of("count", String.valueOf(plugin.manager().count())));
            plugin.cue(sender, "success");
            return;
        }

        Arena arena = finde(sender, name);
        if (arena == null) {
            return;
        }
        arena.protectBuild(on);
        plugin.manager().save();
        plugin.guard().sync(plugin.manager().all());
        plugin.message(sender, on ? "protect-on" : "protect-off", Map.of("arena", arena.name()));
        plugin.cue(sender, "success");
    }

    // ---- Aenderungsprotokoll --------------------------------------------

    private void track(CommandSender sender, String name, String value) {
        if (!darf(sender, "skarenareset.admin")) {
            return;
        }
        Boolean on = schalter(value);
        if (name == null || on == null) {
            plugin.message(sender, "usage-track");
            return;
        }

        if ("all".equalsIgnoreCase(name) || "*".equals(name)) {
            for (Arena arena : plugin.manager().all()) {
                arena.trackChanges(on);
            }
            plugin.manager().save();
            // The tracker is resynced with every arena after the change, as the guard is for
            // protect.
            plugin.tracker().sync(plugin.manager().all());
            plugin.message(sender, on ? "track-all-on" : "track-all-off",
                    Map.of("count", String.valueOf(plugin.manager().count())));
            plugin.cue(sender, "success");
            return;
        }

        Arena arena = finde(sender, name);
        if (arena == null) {
            return;
        }
        arena.trackChanges(on);
        plugin.manager().save();
        plugin.tracker().sync(plugin.manager().all());
        plugin.message(sender, on ? "track-on" : "track-off", Map.of("arena", arena.name()));
        plugin.cue(sender, "success");
    }

    private void bypass(CommandSender sender, String value) {
        Player player = spieler(sender);
        if (player == null || !darf(sender, "skarenareset.bypass")) {
            return;
        }
        // A missing value passes null to bypass. The reply follows the state that call returns,
        // not a requested value.
        Boolean on = value == null ? null : schalter(value);
        if (value != null && on == null) {
            plugin.message(sender, "usage-bypass");
            return;
        }
        boolean now = plugin.guard().bypass(player, on);
        plugin.message(player, now ? "bypass-on" : "bypass-off");
        plugin.cue(player, "success");
    }

    // ---- allgemein -------------------------------------------------------

    private void reload(CommandSender sender) {
        if (!darf(sender, "skarenareset.admin")) {
            return;
        }
        // The count in the reply is read after reload, so it reflects the arenas as reloaded.
        plugin.reload();
        plugin.message(sender, "reloaded", Map.of("count", String.valueOf(plugin.manager().count())));
        plugin.cue(sender, "success");
    }

    /**
     * Three message blocks are sent in a fixed order. All of them are under the reset permission,
     * and admin also passes.
     */
    private void help(CommandSender sender) {
        if (!darf(sender, "skarenareset.reset")) {
            return;
        }
        plugin.messageLines(sender, "usage-lines", Map.of());
        plugin.messageLines(sender, "usage-lines-protect", Map.of());
        plugin.messageLines(sender, "usage-lines-track", Map.of());
    }

    // ---- Hilfsmethoden ---------------------------------------------------

    private static String arg(String[] args, int index) {
        return index < args.length ? args[index] : null;
    }

    /**
     * Non-players get players-only here, so callers only need to stop on null.
     */
    private Player spieler(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.message(sender, "players-only");
            return null;
        }
        return player;
    }

    private boolean darf(CommandSender sender, String node) {
        // The admin node passes every check, so admins never need the narrower nodes.
        if (sender.hasPermission(node) || sender.hasPermission("skarenareset.admin")) {
            return true;
        }
        plugin.message(sender, "no-permission");
        plugin.cue(sender, "deny");
        return false;
    }

    /**
     * Both failure messages are sent here, usage-name for a missing name and arena-unknown for an
     * unknown one. Callers only return on null.
     */
    private Arena finde(CommandSender sender, String name) {
        if (name == null) {
            plugin.message(sender, "usage-name");
            return null;
        }
        Arena arena = plugin.manager().arena(name);
        if (arena == null) {
            plugin.message(sender, "arena-unknown", Map.of("arena", name));
            plugin.cue(sender, "deny");
        }
        return arena;
    }

    private Integer zahl(CommandSender sender, String raw) {
        try {
            // String.valueOf turns a missing argument into "null", which fails to parse and is
            // reported as that value. Surrounding spaces are trimmed, and values outside the int
            // range also fail.
            return Integer.parseInt(String.valueOf(raw).trim());
        } catch (NumberFormatException e) {
            plugin.message(sender, "number-invalid", Map.of("value", String.valueOf(raw)));
            plugin.cue(sender, "deny");
            return null;
        }
    }

    /**
     * Accepts English and German words for on and off, in any case. Null for anything else lets
     * callers show their usage message.
     */
    private static Boolean schalter(String value) {
        if (value == null) {
            return null;
        }
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "on", "true", "yes", "an", "ja" -> Boolean.TRUE;
            case "off", "false", "no", "aus", "nein" -> Boolean.FALSE;
            default -> null;
        };
    }

    // ---- Tab-Vervollstaendigung ------------------------------------------

    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
        // A sender with none of the three nodes gets no suggestions. A sender with only bypass is
        // offered just the bypass subcommand and its on and off values.
        if (!sender.hasPermission("skarenareset.reset") && !sender.hasPermission("skarenareset.admin")) {
            if (!sender.hasPermission("skarenareset.bypass")) {
                return Collections.emptyList();
            }
            if (args.length == 1) {
                return passend(List.of("bypass"), args[0]);
            }
            return args.length == 2 && args[0].equalsIgnoreCase("bypass")
                    ? passend(List.of("on", "off"), args[1]) : Collections.emptyList();
        }

        if (args.length == 1) {
            return passend(SUB, args[0]);
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2) {
            if (sub.equals("bypass")) {
                return passend(List.of("on", "off"), args[1]);
            }
            // "all" is offered after the arena names for the toggle commands. "*" works the same
            // way but is never suggested.
            if (sub.equals("announce") || sub.equals("wait") || sub.equals("protect") || sub.equals("track")) {
                List<String> names = new ArrayList<>(namen());
                names.add("all");
                return passend(names, args[1]);
            }
            // save is in this list so that existing names are offered when re-measuring an arena.
            if (List.of("save", "reset", "cancel", "delete", "del", "remove", "info", "interval", "mode", "exit")
                    .contains(sub)) {
                return passend(namen(), args[1]);
            }
            return Collections.emptyList();
        }

        if (args.length == 3) {
            return switch (sub) {
                // The mode names come from the keys of the settings' mode map, so any newly
                // configured mode is offered.
                case "mode" -> passend(new ArrayList<>(plugin.settings().modes().keySet()), args[2]);
                case "interval" -> passend(List.of("0", "5", "15", "30", "60"), args[2]);
                case "reset" -> passend(List.of("now", "full"), args[2]);
                case "exit" -> passend(List.of("clear"), args[2]);
                case "announce", "wait", "protect", "track" -> passend(List.of("on", "off"), args[2]);
                default -> Collections.emptyList();
            };
        }

        // The reset flags are offered again at the fourth position, so both now and full can be
        // completed.
        if (args.length == 4 && sub.equals("reset")) {
            return passend(List.of("now", "full"), args[3]);
        }
        return Collections.emptyList();
    }

    private List<String> namen() {
        // The capacity comes from count() and the names from all(), so the list follows the
        // manager's order.
        List<String> names = new ArrayList<>(plugin.manager().count());
        for (Arena arena : plugin.manager().all()) {
            names.add(arena.name());
        }
        return names;
    }

    /**
     * Case-insensitive prefix filter that keeps the candidates' order and spelling. A null or
     * empty prefix matches every candidate; for example, prefix "Re" keeps reset and reload.
     */
    private static List<String> passend(List<String> candidates, String prefix) {
        String needed = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> hits = new ArrayList<>(candidates.size());
        for (String candidate : candidates) {
            if (candidate.toLowerCase(Locale.ROOT).startsWith(needed)) {
                hits.add(candidate);
            }
        }
        return hits;
    }
}
