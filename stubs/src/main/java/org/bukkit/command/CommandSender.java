/*
 * Stand-in for Paper's CommandSender: whoever runs a command, a Player or the console (Server's
 * ConsoleCommandSender).
 */
package org.bukkit.command;

/** Someone who can run commands, be told things and hold permissions. */
public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
