/*
 * Visits every online player on that player's own scheduler. On Folia a player may only be read
 * or changed from the thread of the region they stand in, so a broadcast, an eject or a return
 * hands one small task per player to Scheduler.atEntity instead of looping on the caller's thread.
 */
package net.beltaza.arenareset.lib.platform;

import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Per-player work, each on the thread that owns the player. */
public final class Players {

    private Players() {
    }

    /**
     * Runs {@code action} for each player online now. The tasks run later and in no set order;
     * a player who leaves before theirs runs is skipped.
     */
    public static void each(Plugin plugin, Consumer<Player> action) {
        for (Player player : Bukkit.getOnlinePlayers()) {
            Scheduler.atEntity(plugin, player, () -> action.accept(player));
        }
    }
}
