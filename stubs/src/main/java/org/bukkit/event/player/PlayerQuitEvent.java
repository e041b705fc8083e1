/*
 * Stand-in for Paper's PlayerQuitEvent: a player leaves the server; fired before the player is
 * removed, so it is still online while handlers run.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** A player quits. */
public class PlayerQuitEvent extends PlayerEvent {

    public PlayerQuitEvent(Player player, String quitMessage) {
        super(player);
    }
}
