/*
 * Stand-in for Bukkit's CommandExecutor: the handler a plug-in sets on its PluginCommand. The
 * server's dispatchCommand finds the command and PluginCommand.execute calls this.
 */
package org.bukkit.command;

/** Runs a command for a sender. */
public interface CommandExecutor {

    /** @return false when the command was used wrongly (the stand-in prints nothing more then). */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
