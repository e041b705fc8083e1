/*
 * Stand-in for Paper's PlayerEvent: the base of the events about one player, holding that player.
 * PluginManager dispatches by exact class, so a handler taking PlayerEvent itself gets nothing.
 */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

/** An event about a player. */
public abstract class PlayerEvent extends Event {

    private final Player player;

    public PlayerEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
