/*
 * Writes the one log line that says a plug-in is up: its name and version from plugin.yml and
 * whether the server is Folia or Paper (Scheduler.folia). ArenaResetBase calls it only after
 * start() returned, so a failed start never claims to have started.
 */
package net.beltaza.arenareset.lib.platform;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/** The start report in the server log. */
public final class Startup {

    private Startup() {
    }

    /** Example: "SKArenaReset 1.0.0 started on Paper." */
    public static void melde(Plugin plugin) {
        PluginDescriptionFile description = plugin.getDescription();
        plugin.getLogger().info(description.getName() + " " + description.getVersion()
                + " started on " + (Scheduler.folia() ? "Folia" : "Paper") + ".");
    }
}
