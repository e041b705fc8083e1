/*
 * Stand-in for Bukkit's Server: the worlds, online players, plug-in manager, schedulers and
 * console of the running server, and command dispatch. standin.StandInServer extends it with the
 * tick loop, plug-in start-up and the console words; Bukkit's static facade delegates here.
 */
package org.bukkit;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

import standin.StandInServer;

/** The server a plug-in runs in. */
public class Server {

    /** Filled by the subclass; read from any thread. */
    protected final List<World> worlds = new CopyOnWriteArrayList<>();
    protected final List<Player> players = new CopyOnWriteArrayList<>();
    private final PluginManager pluginManager = new PluginManager();
    private final GlobalRegionScheduler globalScheduler = new GlobalRegionScheduler();
    private final RegionScheduler regionScheduler = new RegionScheduler();
    private final AsyncScheduler asyncScheduler = new AsyncScheduler();
    private final Logger logger = StandInServer.logger(null);
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            StandInServer.print("[Console] " + message);
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    /** A loaded world by name, or null. */
    public World getWorld(String name) {
        for (World world : worlds) {
            if (world.getName().equals(name)) return world;
        }
        return null;
    }

    public List<World> getWorlds() {
        return Collections.unmodifiableList(worlds);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return globalScheduler;
    }

    public RegionScheduler getRegionScheduler() {
        return regionScheduler;
    }

    public AsyncScheduler getAsyncScheduler() {
        return asyncScheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public Logger getLogger() {
        return logger;
    }

    /** The plug-in command for a name, or null. */
    public PluginCommand getPluginCommand(String name) {
        return pluginManager.command(name);
    }

    /**
     * Runs a command line (no leading slash) for the sender. Example: "skarena reset pvp now" runs
     * the skarena executor with label "skarena" and args ["reset", "pvp", "now"]. An unknown
     * command, or one whose executor throws, is answered to the sender.
     *
     * @return false when no command had that label or the command failed
     */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException failure) {
            StandInServer.print("Command '" + commandLine + "' of " + sender.getName() + " failed:", failure);
            sender.sendMessage("An internal error occurred while running this command.");
            return false;
        }
    }
}
