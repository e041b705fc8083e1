/*
 * Stand-in for Bukkit's static facade: every call goes to the current Server, which
 * StandInServer sets when it starts (setServer). createBlockData goes to BlockData.of.
 */
package org.bukkit;

import java.util.Collection;
import java.util.List;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;

import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

/** Static access to the running server. */
public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    /** Unlike Bukkit, may be called again: tests start one stand-in server after another. */
    public static void setServer(Server server) {
        Bukkit.server = server;
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static PluginManager getPluginManager() {
        return server.getPluginManager();
    }

    /** Example: "minecraft:oak_stairs[facing=north]" or "stone"; IllegalArgumentException when unknown. */
    public static BlockData createBlockData(String data) {
        return BlockData.of(data);
    }

    public static BlockData createBlockData(Material material) {
        return BlockData.of(material);
    }

    public static GlobalRegionScheduler getGlobalRegionScheduler() {
        return server.getGlobalRegionScheduler();
    }

    public static RegionScheduler getRegionScheduler() {
        return server.getRegionScheduler();
    }

    public static AsyncScheduler getAsyncScheduler() {
        return server.getAsyncScheduler();
    }
}
