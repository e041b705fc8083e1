/*
 * Moves a player with teleportAsync, the one teleport Folia allows (a region may not pull an
 * entity across regions synchronously), and Paper offers it too. The outcome is handed back on
 * the player's own scheduler, so the callback may message or touch the player safely.
 */
package net.beltaza.arenareset.lib.platform;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/** Teleports that work on Paper and Folia alike. */
public final class Teleports {

    private Teleports() {
    }

    /**
     * Sends {@code player} to {@code to}; call it on the player's scheduler, as Players.each does.
     * {@code done}, which may be null, is told on the player's scheduler whether the move worked;
     * a teleport that throws counts as false.
     */
    public static void nach(Plugin plugin, Player player, Location to, Consumer<Boolean> done) {
        CompletableFuture<Boolean> moved;
        try {
            moved = player.teleportAsync(to);
        } catch (RuntimeException failure) {
            moved = CompletableFuture.completedFuture(false);
        }
        if (done == null) return;
        moved.whenComplete((ok, error) -> Scheduler.atEntity(plugin, player,
                () -> done.accept(error == null && Boolean.TRUE.equals(ok))));
    }
}
