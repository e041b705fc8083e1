/*
 * Stand-in for Paper's OfflinePlayer: a player, online or not, as PlaceholderAPI hands one to an
 * expansion. Nothing is called through it. The stand-in's Player is its only implementation.
 */
package org.bukkit;

/** A player, such as the one a placeholder is filled for. */
public interface OfflinePlayer {
}
