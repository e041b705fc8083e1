/*
 * Wraps Bukkit's plugin-manager lookup by name; nothing is cached, and a missing plugin yields
 * null.
 */
package net.beltaza.arenareset.lib;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** Looks other plugins up by name. */
public final class SKLookup {

    private SKLookup() { }

    /** The loaded plugin, or {@code null} - the caller decides whether that matters. */
    public static Plugin find(String name) {
        return Bukkit.getPluginManager().getPlugin(name);
    }
}
