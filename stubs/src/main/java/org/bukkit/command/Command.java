/*
 * Stand-in for Bukkit's Command: a named command. The server's dispatchCommand calls
 * execute with the typed label and words; tabComplete answers online player names unless a
 * subclass (PluginCommand) knows better.
 */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** A command known to the server. */
public abstract class Command {

    protected Command(String name) {
    }

    /** Runs the command; {@code commandLabel} is the name as typed. */
    public abstract boolean execute(CommandSender sender, String commandLabel, String[] args);

    /** The default: names of online players that start with the last word, sorted. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(last)) names.add(player.getName());
        }
        names.sort(String.CASE_INSENSITIVE_ORDER);
        return names;
    }
}
