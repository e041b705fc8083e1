/*
 * Stand-in for Paper's Player: a player of the stand-in server, made by the console when someone
 * joins. Its id is the offline-mode UUID of its name, its permissions are the op flag plus the
 * nodes granted to it, and everything sent to it (chat, titles, action bars, sounds) is printed
 * through StandInServer.print as "[<name>] ...", colour codes stripped, where tests read it.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import standin.StandInServer;

/** An online player; after remove() (they quit) it is neither valid nor online. */
public class Player extends Entity implements CommandSender, OfflinePlayer {

    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    /** Granted permission nodes, in lower case as Bukkit compares them. */
    private final Set<String> granted = ConcurrentHashMap.newKeySet();
    private volatile boolean op;

    /** Stand-in joint: a player called {@code name} standing at {@code at}. */
    public Player(String name, Location at) {
        super(at, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Stand-in joint: an op holds every permission. */
    public void setOp(boolean op) {
        this.op = op;
    }

    /** Stand-in joint: gives the player one permission node. */
    public void grant(String node) {
        granted.add(node.toLowerCase(Locale.ROOT));
    }

    /** Example: after grant("skarenareset.bypass") that node is held, "skarenareset.admin" is not. */
    @Override
    public boolean hasPermission(String node) {
        return op || granted.contains(node.toLowerCase(Locale.ROOT));
    }

    /** Runs a command line (no leading slash) as this player, through the server's dispatcher. */
    public boolean performCommand(String line) {
        return Bukkit.getServer().dispatchCommand(this, line);
    }

    @Override
    public void sendMessage(String message) {
        show(message);
    }

    /** Printed as "[Alex] title: Reset / in 5s"; a null part prints empty. */
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        show("title: " + (title == null ? "" : title) + " / " + (subtitle == null ? "" : subtitle));
    }

    public void sendActionBar(String message) {
        show("actionbar: " + message);
    }

    /** Printed as "[Alex] sound: ui.button.click 1.0 1.2". */
    public void playSound(Location location, String sound, float volume, float pitch) {
        show("sound: " + sound + " " + volume + " " + pitch);
    }

    private void show(String text) {
        StandInServer.print("[" + name + "] " + ChatColor.stripColor(text));
    }
}
