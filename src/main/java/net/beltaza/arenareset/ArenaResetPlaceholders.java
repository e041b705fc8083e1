/*
 * Turns PlaceholderAPI requests into text. onRequest lower-cases the parameter and first answers
 * the global keys from the ArenaManager: the arena count, the active resets and the arena due
 * soonest. Any other key is split into a field and an arena name, and reports that one arena's
 * timing, run progress, size and flags. Time words and the idle or resetting words come from the
 * plugin's current Settings, which is read again on every request.
 */
package net.beltaza.arenareset;

import java.util.List;
import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * Answers the {@code %skarenareset_...%} placeholders.
 * <p>
 * Every value is read from what the plugin already keeps - the arena records on the
 * {@link ArenaManager}, the {@link ArenaManager.Run} behind a reset in progress and the words from
 * {@link Settings}. Arenas are resolved by name alone.
 */
public final class ArenaResetPlaceholders extends PlaceholderExpansion {

    private final ArenaResetPlugin plugin;

    private ArenaResetPlaceholders(ArenaResetPlugin plugin) {
        this.plugin = plugin;
    }

    /** @return {@code true} when the expansion was registered, {@code false} when PlaceholderAPI refused it. */
    public static boolean register(ArenaResetPlugin plugin) {
        // The constructor is private, so this is the only way an instance is made and registered.
        return new ArenaResetPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skarenareset";
    }

    @Override
    public String getAuthor() {
        return "Example Author";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /** Keeps the expansion registered across {@code /papi reload}. */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public List<String> getPlaceholders() {
        // Lists the global keys only. Time and seconds are answered too, as aliases of next and
        // next_seconds, and so are the per-arena forms.
        return List.of("count", "resetting", "next", "next_seconds", "arena");
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Lower-cased so the key does not depend on the caller's capitalisation.
        String key = params.toLowerCase(Locale.ROOT);
        ArenaManager manager = plugin.manager();
        Settings words = plugin.settings();
        switch (key) {
            case "count":
                return String.valueOf(manager.count());
            case "resetting":
                return String.valueOf(manager.activeResets());
            case "next":
            case "time":
                Arena soonest = manager.soonest();
                // With no arena at all, -1 is handed to the formatter; next_seconds below prints
                // it as -1.
                return words.time().format(soonest == null ? -1 : soonest.secondsUntilReset());
            case "next_seconds":
            case "seconds":
                Arena nextArena = manager.soonest();
                return String.valueOf(nextArena == null ? -1 : nextArena.secondsUntilReset());
            case "arena":
                Arena due = manager.soonest();
                // When no arena is due, this answers the configured word for never instead of a
                // name.
                return due == null ? words.time().never() : due.name();
            default:
                break;
        }

        // Per-arena placeholders: <field>_<arena>. An unknown arena or field answers null.
        int cut = key.lastIndexOf('_');
        // No underscore gives -1 and a leading one gives 0. Both leave no field, so the request is
        // unknown.
        if (cut <= 0) return null;
        // Only the text after the last underscore is the arena name, and it is passed on
        // lower-cased. For example, next_seconds_pvp splits at index 12 into the field
        // next_seconds and the arena pvp.
        Arena arena = manager.arena(key.substring(cut + 1));
        if (arena == null) return null;
        // A non-null run means a reset of this arena is in progress; state and percent depend only
        // on that.
        ArenaManager.Run run = manager.run(arena.name());
        return switch (key.substring(0, cut)) {
            case "next", "time" -> words.time().format(arena.secondsUntilReset());
            case "next_seconds", "seconds" -> String.valueOf(arena.secondsUntilReset());
            case "state" -> run == null ? words.wordIdle() : words.wordResetting();
            case "percent", "progress" -> run == null ? "0" : String.valueOf(run.percent());
            case "blocks" -> String.valueOf(arena.blocks());
            case "size" -> arena.box().size();
            case "volume" -> String.valueOf(arena.box().volume());
            case "interval" -> String.valueOf(arena.intervalMinutes());
            case "mode" -> arena.mode();
            case "world" -> arena.box().world();
            case "announce" -> String.valueOf(arena.announce());
            case "wait" -> String.valueOf(arena.waitWhileOccupied());
            default -> null;
        };
    }
}
