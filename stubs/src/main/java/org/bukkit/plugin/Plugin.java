/*
 * Stand-in for Bukkit's Plugin: what the server and other plug-ins may ask of a plug-in. The only
 * implementation is JavaPlugin; the PluginManager enables, disables and looks plug-ins up by it.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.Server;

/** A plug-in as the server sees it. */
public interface Plugin {

    String getName();

    /** plugins/&lt;name&gt;/ - not created until something is saved there. */
    File getDataFolder();

    PluginDescriptionFile getDescription();

    /** Prints "[&lt;name&gt;] message" to the server's output. */
    Logger getLogger();

    /** A file from the plug-in's own jar, or null when it has none of that name. */
    InputStream getResource(String filename);

    /** Copies a file of the jar into the data folder (under the same path). */
    void saveResource(String resourcePath, boolean replace);

    Server getServer();

    boolean isEnabled();

    void onEnable();

    void onDisable();
}
