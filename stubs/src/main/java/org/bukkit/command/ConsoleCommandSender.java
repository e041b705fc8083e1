/*
 * Stand-in for Bukkit's ConsoleCommandSender: the server console as a sender. The one instance
 * lives in Server (getConsoleSender); it holds every permission and prints its messages as
 * "[Console] <text>".
 */
package org.bukkit.command;

/** The server console. */
public interface ConsoleCommandSender extends CommandSender {
}
