/*
 * Stand-in for Bukkit's TabCompleter: offers completions for a command's last argument.
 * PluginCommand.tabComplete calls it (the console word "tab" of the stand-in server ends there).
 */
package org.bukkit.command;

import java.util.List;

/** Completes a partly typed command. */
public interface TabCompleter {

    /**
     * @param args the words after the label; a trailing space makes the last one empty.
     *             Example: "skarena re" gives ["re"], "skarena " gives [""].
     * @return the suggestions, or null for the server's default (online player names)
     */
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
