/*
 * Turns config.yml into one immutable record. Each section is read if present, and every value
 * falls back to a fixed default when its section or key is missing. Numbers are clamped to usable
 * ranges as they are read, the mode table and warning list are normalised, and container materials
 * are resolved against the server's Material enum. The record's methods then answer mode lookups,
 * falling back to the default mode.
 */
package net.beltaza.arenareset;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The settings read from config.yml: reset and capture speed, how many chunks run at once, container
 * and drop handling, player handling, announcements and the words shown to players.
 */
public record Settings(long maxBlocks, String defaultMode, Map<String, Integer> modes,
                       long resetBudgetNanos, int parallelChunks, int maxConcurrent, boolean keepChunksLoaded,
                       long stallMillis, boolean clearContainers, boolean removeDrops,
                       Set<Material> containers, int captureBlocksPerTick, long captureBudgetNanos,
                       boolean eject, boolean returnAfter, String exitCommand, boolean blockEntry,
                       long ejectDelayTicks,
                       boolean announceEnabled, int announceRadius, List<Integer> warnSeconds,
                       boolean countdownOnCommand, Set<String> showAs,
                       String wordIdle, String wordResetting, String wordWholeArea, String wordSections,
                       TimeText time) {

    /** The container materials looked up by name; missing ones are skipped. */
    private static final String[] CONTAINER_NAMES = {
            "CHEST", "TRAPPED_CHEST", "BARREL", "DISPENSER", "DROPPER", "HOPPER", "FURNACE",
            "BLAST_FURNACE", "SMOKER", "BREWING_STAND", "CHISELED_BOOKSHELF", "DECORATED_POT",
            "CRAFTER", "SHULKER_BOX"
    };

    /**
     * Any of the four sections may be missing; each value then takes the same default a missing
     * key would.
     */
    public static Settings read(YamlConfiguration c) {
        ConfigurationSection reset = c.getConfigurationSection("reset");
        ConfigurationSection capture = c.getConfigurationSection("capture");
        ConfigurationSection players = c.getConfigurationSection("players");
        ConfigurationSection announce = c.getConfigurationSection("announce");

        Map<String, Integer> modes = new LinkedHashMap<>();
        ConfigurationSection modeSection = reset == null ? null : reset.getConfigurationSection("modes");
        if (modeSection != null) {
            for (String key : modeSection.getKeys(false)) {
                // Mode names are lower-cased so lookups ignore case. A later key that lowers to
                // the same name replaces the earlier one, and speeds below 1 become 1.
                modes.put(key.toLowerCase(Locale.ROOT), Math.max(1, modeSection.getInt(key)));
            }
        }
        // A missing or empty modes section still yields one mode, normal at 1500 blocks.
        if (modes.isEmpty()) modes.put("normal", 1500);

        String defaultMode = reset == null ? "normal" : reset.getString("default-mode", "normal");
        // A default that is not in the table falls back to the first mode in config order, which
        // the LinkedHashMap keeps. Example: modes fast and slow with default-mode turbo gives
        // fast.
        if (defaultMode == null || !modes.containsKey(defaultMode.toLowerCase(Locale.ROOT))) {
            defaultMode = modes.keySet().iterator().next();
        }

        List<Integer> warn = new ArrayList<>();
        if (announce != null) {
            // Zero and negative seconds are dropped; duplicates are kept.
            for (int seconds : announce.getIntegerList("warn-seconds")) if (seconds > 0) warn.add(seconds);
        }
        // Sorted largest first: [5, 30, 10] becomes [30, 10, 5].
        warn.sort(Comparator.reverseOrder());

        // Defaults when missing: 2,000,000 max blocks, 3 ms budgets, one parallel chunk and one
        // concurrent run (both clamped to 1..16), 20000 capture blocks per tick and an eject delay
        // of 10 ticks (at least 1). The stall limit is 60 s, never under 5 s, and is turned into
        // milliseconds. Most switches default to true when their section is missing, while
        // countdown-on-command defaults to false.
        return new Settings(
                Math.max(1, c.getLong("limits.max-blocks", 2_000_000)),
                defaultMode.toLowerCase(Locale.ROOT),
                Map.copyOf(modes),
                millisToNanos(reset, "budget-millis", 3),
                reset == null ? 1 : Math.max(1, Math.min(16, reset.getInt("parallel-chunks", 1))),
                reset == null ? 1 : Math.max(1, Math.min(16, reset.getInt("max-concurrent", 1))),
                reset == null || reset.getBoolean("keep-chunks-loaded", true),
                Math.max(5, reset == null ? 60 : reset.getLong("stall-seconds", 60)) * 1000,
                reset == null || reset.getBoolean("clear-containers", true),
                reset == null || reset.getBoolean("remove-dropped-items", true),
                containerSet(),
                capture == null ? 20000 : Math.max(1, capture.getInt("blocks-per-tick", 20000)),
                millisToNanos(capture, "budget-millis", 3),
                players == null || players.getBoolean("eject", true),
                players == null || players.getBoolean("return-after", true),
                players == null ? "" : String.valueOf(players.getString("exit-command", "")),
                players == null || players.getBoolean("block-entry", true),
                Math.max(1, players == null ? 10 : players.getLong("eject-delay-ticks", 10)),
                announce == null || announce.getBoolean("enabled", true),
                announce == null ? 0 : Math.max(0, announce.getInt("radius", 0)),
                List.copyOf(warn),
                announce != null && announce.getBoolean("countdown-on-command", false),
                showAs(announce),
                String.valueOf(c.getString("words.idle", "idle")),
                String.valueOf(c.getString("words.resetting", "resetting")),
                String.valueOf(c.getString("words.whole-area", "the whole area")),
                String.valueOf(c.getString("words.sections", "%count% changed section(s)")),
                new TimeText(c.getConfigurationSection("time")));
    }

    /**
     * The channels a broadcast goes to. {@code announce.show-as} takes one channel or a list; unknown
     * values are dropped, and if none is left, chat is used.
     */
    private static Set<String> showAs(ConfigurationSection announce) {
        List<String> wanted = new ArrayList<>();
        if (announce != null) {
            // A list value is taken whole; a single value becomes a one-element list, and a
            // missing key counts as chat.
            if (announce.isList("show-as")) {
                wanted.addAll(announce.getStringList("show-as"));
            } else {
                wanted.add(announce.getString("show-as", "chat"));
            }
        }
        Set<String> known = new LinkedHashSet<>();
        for (String channel : wanted) {
            // Names are trimmed and lower-cased, so " Title " counts as title; null entries are
            // ignored.
            String name = channel == null ? "" : channel.trim().toLowerCase(Locale.ROOT);
            if (name.equals("chat") || name.equals("actionbar") || name.equals("title")) known.add(name);
        }
        // A missing announce section, or one listing only unknown channels, ends up with chat
        // alone.
        if (known.isEmpty()) known.add("chat");
        return Set.copyOf(known);
    }

    private static long millisToNanos(ConfigurationSection section, String key, long def) {
        long millis = section == null ? def : section.getLong(key, def);
        // Values under 1 ms become 1 ms. Example: 3 becomes 3,000,000 ns.
        return TimeUnit.MILLISECONDS.toNanos(Math.max(1, millis));
    }

    private static Set<Material> containerSet() {
        Set<Material> set = EnumSet.noneOf(Material.class);
        for (String name : CONTAINER_NAMES) {
            Material material = Material.getMaterial(name);
            // Names that the server's Material enum does not know are left out, so the set holds
            // only materials that exist here.
            if (material != null) set.add(material);
        }
        // The coloured shulker boxes are taken by name pattern.
        for (Material material : Material.values()) {
            // Together with the plain SHULKER_BOX looked up above, this adds every material whose
            // name ends in _SHULKER_BOX.
            if (material.name().endsWith("_SHULKER_BOX")) set.add(material);
        }
        return Set.copyOf(set);
    }


    /** The mode's block count - an unknown mode falls back to the default mode. */
    public int blocksPerTick(String mode) {
        // Example: with modes normal at 1500 and fast at 5000 and normal as default, "FAST" gives
        // 5000 and "turbo" gives 1500; null is looked up as the empty name.
        Integer value = modes.get(mode == null ? "" : mode.toLowerCase(Locale.ROOT));
        if (value != null) return value;
        Integer fallback = modes.get(defaultMode);
        // 1500 applies only when the default mode itself is missing from the table.
        return fallback == null ? 1500 : fallback;
    }

    public boolean knowsMode(String mode) {
        return mode != null && modes.containsKey(mode.toLowerCase(Locale.ROOT));
    }

    public String modeList() {
        // The names appear in the iteration order of the immutable map built in read.
        return String.join(", ", modes.keySet());
    }
}
