/*
 * Stand-in for Bukkit's PluginManager: loads the jars in plugins/ (loadPlugins), enables and
 * disables plug-ins, keeps their commands, and dispatches events to @EventHandler methods.
 * StandInServer calls loadPlugins and enablePlugin on start and disablePlugins on stop; the rest
 * is called by plug-ins. Handler lists are per exact event class, sorted by priority, and swapped
 * whole (never changed in place), so callEvent reads them without a lock.
 */
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

import standin.StandInServer;

/** The server's plug-ins, their commands and their event handlers. */
public class PluginManager {

    /** One @EventHandler method of one listener. */
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler settings) { }

    /** In load order, which is also the enable order. */
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    /** Lower-case name to its command. */
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<Class<?>, List<Handler>> handlers = new ConcurrentHashMap<>();

    /**
     * Loads PlaceholderAPI (built into the stand-in, as if its jar lay in the folder) and every
     * *.jar in {@code directory}, registers their commands, and answers them in enable order: a
     * plug-in comes after every plug-in its softdepend names. A jar that fails is reported and
     * skipped.
     */
    public Plugin[] loadPlugins(File directory) {
        directory.mkdirs();
        List<JavaPlugin> found = new ArrayList<>();
        try {
            found.add(JavaPlugin.create(PlaceholderAPIPlugin.class, new PluginDescriptionFile("PlaceholderAPI",
                    "2.11.6", PlaceholderAPIPlugin.class.getName()), null, new File(directory, "PlaceholderAPI")));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        File[] jars = directory.listFiles((dir, name) -> name.endsWith(".jar"));
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                PluginDescriptionFile description;
                try (JarFile file = new JarFile(jar)) {
                    JarEntry entry = file.getJarEntry("plugin.yml");
                    if (entry == null) throw new IllegalArgumentException("the jar has no plugin.yml");
                    try (InputStream in = file.getInputStream(entry)) {
                        description = new PluginDescriptionFile(in);
                    }
                }
                String name = description.getName();
                if (found.stream().anyMatch(other -> other.getName().equals(name))) {
                    throw new IllegalArgumentException("a plug-in named " + name + " is loaded already");
                }
                // Parent first (the default): the server's API classes always come from the server.
                ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
                found.add(JavaPlugin.create(Class.forName(description.getMain(), true, loader), description, jar,
                        new File(directory, name)));
            } catch (Exception | LinkageError e) {
                StandInServer.print("Could not load " + jar + ":", e);
            }
        }
        // Example: SKArenaReset (softdepend: [PlaceholderAPI]) waits until PlaceholderAPI is placed;
        // a plug-in whose soft dependency is absent, or a cycle, is placed in load order.
        List<Plugin> order = new ArrayList<>();
        while (!found.isEmpty()) {
            JavaPlugin next = found.stream().filter(plugin -> plugin.getDescription().getSoftDepend().stream()
                            .noneMatch(wanted -> found.stream().anyMatch(other -> other.getName().equals(wanted))))
                    .findFirst().orElse(found.get(0));
            found.remove(next);
            order.add(next);
            register(next);
        }
        plugins.addAll(order);
        return order.toArray(new Plugin[0]);
    }

    /** Makes the PluginCommands of a plug-in's plugin.yml; the first plug-in to claim a label keeps it. */
    private void register(Plugin plugin) {
        plugin.getDescription().getCommands().forEach((name, props) ->
                commands.putIfAbsent(name.toLowerCase(Locale.ROOT), new PluginCommand(name, plugin)));
    }

    /** Stand-in joint: the command for a typed label (its name in any case), or null. */
    public PluginCommand command(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    /** A loaded plug-in by its exact name, enabled or not; null when there is none. */
    public Plugin getPlugin(String name) {
        for (Plugin plugin : plugins) {
            if (plugin.getName().equals(name)) return plugin;
        }
        return null;
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(new Plugin[0]);
    }

    /** Runs onEnable; a plug-in that throws from it is reported and disabled again. */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable failure) {
            StandInServer.print("Error while enabling " + plugin.getName() + ":", failure);
            disablePlugin(plugin);
        }
    }

    /** Runs onDisable, then cancels the plug-in's scheduled tasks and forgets its listeners. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable failure) {
            StandInServer.print("Error while disabling " + plugin.getName() + ":", failure);
        }
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
        handlers.replaceAll((type, list) -> list.stream().filter(handler -> handler.plugin() != plugin).toList());
    }

    /** Disables every plug-in, the last enabled first. */
    public void disablePlugins() {
        Plugin[] all = getPlugins();
        for (int i = all.length - 1; i >= 0; i--) disablePlugin(all[i]);
    }

    /**
     * Registers every public method of {@code listener} that carries @EventHandler and takes one
     * Event. Example: ArenaListener.onMove(PlayerMoveEvent) lands in the PlayerMoveEvent list.
     */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings == null || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            // The listener class itself may be package-private.
            method.setAccessible(true);
            Handler handler = new Handler(plugin, listener, method, settings);
            handlers.merge(method.getParameterTypes()[0], List.of(handler), (old, added) -> {
                List<Handler> list = new ArrayList<>(old);
                list.addAll(added);
                // A stable sort: within one priority the handlers keep their registration order.
                list.sort(Comparator.comparing(each -> each.settings().priority()));
                return List.copyOf(list);
            });
        }
    }

    /**
     * Calls the handlers declared for exactly this event's class, LOW first and MONITOR last.
     * An ignoreCancelled handler is skipped while the event is cancelled; a throwing handler is
     * reported and the next one still runs.
     */
    public void callEvent(Event event) {
        for (Handler handler : handlers.getOrDefault(event.getClass(), List.of())) {
            if (handler.settings().ignoreCancelled() && event instanceof Cancellable cancellable
                    && cancellable.isCancelled()) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException e) {
                StandInServer.print("Could not pass " + event.getClass().getSimpleName() + " to "
                        + handler.plugin().getName() + ":", e.getCause());
            } catch (IllegalAccessException e) {
                StandInServer.print("Could not call " + handler.method() + ":", e);
            }
        }
    }
}
