/*
 * Stand-in for Paper's PlayerQuitEvent: a player leaves the server; fired before the player is
 * removed, so it is still online while handlers run.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** A player quits. */
public class PlayerQuitEvent extends Event {

    private final Player player;

    public PlayerQuitEvent(Player player, String quitMessage) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
