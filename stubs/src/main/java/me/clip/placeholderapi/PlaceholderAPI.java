/*
 * Stand-in for PlaceholderAPI's static entry point: fills %identifier_params% placeholders of a
 * text from the expansions registered with PlaceholderAPIPlugin.
 */
package me.clip.placeholderapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/** Placeholder resolution. */
public final class PlaceholderAPI {

    /** The identifier runs up to the first underscore, the params up to the closing %. */
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_]+)_([^%]+)%");

    private PlaceholderAPI() {
    }

    /**
     * Replaces each placeholder by its expansion's answer; one with no expansion or a null answer
     * stays as written. Example: "%skarenareset_count% arenas" becomes "3 arenas", and
     * "%nobody_x%" stays "%nobody_x%".
     */
    public static String setPlaceholders(OfflinePlayer player, String text) {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.getInstance();
        if (text == null || papi == null) return text;
        Matcher matcher = PLACEHOLDER.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            PlaceholderExpansion expansion = papi.expansion(matcher.group(1));
            String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
            matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        matcher.appendTail(out);
        return out.toString();
    }
}
