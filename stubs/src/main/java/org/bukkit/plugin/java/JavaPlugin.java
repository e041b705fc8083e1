/*
 * Stand-in for Bukkit's JavaPlugin: the base class of every plug-in. The loader
 * (PluginManager.loadPlugins) calls create, which hands the description, jar and data folder over
 * through a ThreadLocal to the no-arg constructor the plug-in's class inherits. The PluginManager
 * then switches it on and off with setEnabled, which calls onEnable / onDisable.
 */
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.StandInServer;

/** A plug-in loaded from a jar (or built into the stand-in server, with no jar). */
public abstract class JavaPlugin implements Plugin {

    /** What the loader knows about the plug-in it is about to construct. */
    private record Handover(PluginDescriptionFile description, File jar, File dataFolder) { }

    private static final ThreadLocal<Handover> HANDOVER = new ThreadLocal<>();

    private final PluginDescriptionFile description;
    /** The plug-in's jar; null for a plug-in built into the server, which has no resources. */
    private final File jar;
    private final File dataFolder;
    private final Server server;
    private final Logger logger;
    private volatile boolean enabled;

    protected JavaPlugin() {
        Handover given = HANDOVER.get();
        if (given == null) throw new IllegalStateException("A plug-in is made by the server's loader only");
        description = given.description();
        jar = given.jar();
        dataFolder = given.dataFolder();
        server = Bukkit.getServer();
        logger = StandInServer.logger(description.getName());
    }

    /**
     * Stand-in joint: constructs {@code main} as the plug-in described by {@code description}.
     * Example: create(ArenaResetPlugin.class, its plugin.yml, plugins/SKArenaReset.jar,
     * plugins/SKArenaReset).
     */
    public static JavaPlugin create(Class<?> main, PluginDescriptionFile description, File jar, File dataFolder)
            throws ReflectiveOperationException {
        HANDOVER.set(new Handover(description, jar, dataFolder));
        try {
            return main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } finally {
            HANDOVER.remove();
        }
    }

    /**
     * Stand-in joint (protected in Bukkit, but the PluginManager lives in another package): the
     * flag changes first, so isEnabled() is true inside onEnable and false inside onDisable.
     * Example: a plug-in that disables itself in onEnable runs onDisable at once and ends disabled.
     */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable();
        else onDisable();
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Server getServer() {
        return server;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** The plug-in's own command of that name from plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name.toLowerCase(Locale.ROOT));
        return command != null && command.getPlugin() == this ? command : null;
    }

    /**
     * Read from the jar file itself, not through the class loader, so a resource of the same name
     * in the server or another jar is never answered instead.
     */
    @Override
    public InputStream getResource(String filename) {
        if (jar == null) return null;
        try (JarFile file = new JarFile(jar)) {
            JarEntry entry = file.getJarEntry(filename.replace('\\', '/'));
            // Copied into memory, so the jar can be closed here.
            return entry == null ? null : new ByteArrayInputStream(file.getInputStream(entry).readAllBytes());
        } catch (IOException e) {
            return null;
        }
    }

    /** Like Bukkit: IllegalArgumentException when the jar has no such file; an existing copy stays unless replace. */
    @Override
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) throw new IllegalArgumentException("No resource path given");
        String path = resourcePath.replace('\\', '/');
        InputStream in = getResource(path);
        if (in == null) throw new IllegalArgumentException("The jar " + jar + " has no resource '" + path + "'");
        File out = new File(dataFolder, path);
        if (out.exists() && !replace) {
            logger.warning("Not saving " + path + ": " + out + " already exists");
            return;
        }
        try (in) {
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.severe("Could not save " + path + " to " + out + ": " + e);
        }
    }
}
