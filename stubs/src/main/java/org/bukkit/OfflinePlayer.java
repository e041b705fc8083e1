/*
 * Stand-in for Paper's OfflinePlayer: the name and id of a player, online or not. The stand-in's
 * Player is its only implementation.
 */
package org.bukkit;

import java.util.UUID;

/** A player known by name and id, such as the one a placeholder is filled for. */
public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();
}
