/*
 * Stand-in for Paper's BlockPlaceEvent: a player has placed a block (it is already in the world);
 * cancelling undoes it. Only the members callers read are kept from the arguments.
 */
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A player places a block. */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {

    private boolean cancelled;

    public BlockPlaceEvent(Block placed, BlockState replacedState, Block placedAgainst, ItemStack itemInHand,
                           Player player, boolean canBuild, EquipmentSlot hand) {
        super(placed);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
