/*
 * Stand-in for Paper's PlayerBucketEvent: the base of the bucket events. getBlock() is where the
 * liquid goes or comes from; cancelling leaves it as it is. The block clicked, face, bucket, item
 * and hand are taken as on Paper but not kept: no caller reads them.
 */
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A player uses a bucket. */
public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {

    private final Block block;
    private boolean cancelled;

    public PlayerBucketEvent(Player player, Block block, Block blockClicked, BlockFace blockFace,
                             Material bucket, ItemStack itemInHand, EquipmentSlot hand) {
        super(player);
        this.block = block;
    }

    public Block getBlock() {
        return block;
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
