/*
 * Stand-in for PlaceholderAPI's PlaceholderExpansion: a plug-in subclasses it, names its
 * identifier and answers onRequest; register hands it to the built-in PlaceholderAPIPlugin, and
 * PlaceholderAPI.setPlaceholders then asks it for every %identifier_...% it finds.
 */
package me.clip.placeholderapi.expansion;

import java.util.List;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/** One set of placeholders, %identifier_params%. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** True keeps the expansion across a PlaceholderAPI reload (the stand-in has none). */
    public boolean persist() {
        return false;
    }

    public List<String> getPlaceholders() {
        return List.of();
    }

    /** The value for the params after "identifier_", or null when unknown. */
    public String onRequest(OfflinePlayer player, String params) {
        return null;
    }

    /** @return false when PlaceholderAPI is not enabled or the identifier is taken */
    public boolean register() {
        return Bukkit.getPluginManager().getPlugin("PlaceholderAPI") instanceof PlaceholderAPIPlugin papi
                && papi.register(this);
    }
}
