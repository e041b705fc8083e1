/*
 * Abstract JavaPlugin base that gives subclasses two helpers: one disables the plugin through the
 * server's plugin manager, the other checks that a command is bound to this plugin.
 */
package net.beltaza.arenareset.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/** Base class for the plugins, with small shared helpers. */
public abstract class SKModule extends JavaPlugin {

    /** Disables this plugin. */
    protected final void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /** True when {@code bound} is not null and belongs to this plugin. */
    protected final boolean owns(PluginCommand bound) {
        // Calling equals on this plugin makes a null result from getPlugin yield false instead of
        // throwing.
        return bound != null && equals(bound.getPlugin());
    }
}
