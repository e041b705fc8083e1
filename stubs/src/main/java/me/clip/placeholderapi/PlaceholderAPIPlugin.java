/*
 * Stand-in for PlaceholderAPI's plug-in class: the server builds it in (PluginManager.loadPlugins
 * adds it under the name "PlaceholderAPI") instead of loading a jar. While enabled it keeps the
 * registered expansions by identifier; PlaceholderExpansion.register adds to it and
 * PlaceholderAPI.setPlaceholders reads from it.
 */
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.plugin.java.JavaPlugin;

/** PlaceholderAPI itself. */
public final class PlaceholderAPIPlugin extends JavaPlugin {

    private static volatile PlaceholderAPIPlugin instance;
    private final Map<String, PlaceholderExpansion> expansions = new ConcurrentHashMap<>();

    /** The enabled instance, or null. */
    public static PlaceholderAPIPlugin getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
    }

    @Override
    public void onDisable() {
        expansions.clear();
        if (instance == this) instance = null;
    }

    /**
     * Stand-in joint: stores the expansion under its lower-cased identifier.
     *
     * @return false when not enabled or when the identifier is taken
     */
    public boolean register(PlaceholderExpansion expansion) {
        return isEnabled() && expansions.putIfAbsent(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion) == null;
    }

    /** Stand-in joint: the expansion for an identifier (any case), or null. */
    public PlaceholderExpansion expansion(String identifier) {
        return expansions.get(identifier.toLowerCase(Locale.ROOT));
    }
}
