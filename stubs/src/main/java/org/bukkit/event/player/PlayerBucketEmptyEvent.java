/*
 * Stand-in for Paper's PlayerBucketEmptyEvent: a player empties a bucket; getBlock() is where the
 * liquid is put, getBlockClicked() the block clicked. Cancelling leaves both as they are.
 */
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A player empties a bucket. */
public class PlayerBucketEmptyEvent extends Event implements Cancellable {

    private final Player player;
    private final Block block;
    private final Block blockClicked;
    private boolean cancelled;

    public PlayerBucketEmptyEvent(Player player, Block block, Block blockClicked, BlockFace blockFace,
                                  Material bucket, ItemStack itemInHand, EquipmentSlot hand) {
        this.player = player;
        this.block = block;
        this.blockClicked = blockClicked;
    }

    public Player getPlayer() {
        return player;
    }

    public Block getBlock() {
        return block;
    }

    public Block getBlockClicked() {
        return blockClicked;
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
