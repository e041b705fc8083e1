/*
 * Stand-in for Paper's PlayerBucketFillEvent: a player fills a bucket; getBlock() is where the
 * liquid is taken from. All members live in PlayerBucketEvent.
 */
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A player fills a bucket. */
public class PlayerBucketFillEvent extends PlayerBucketEvent {

    public PlayerBucketFillEvent(Player player, Block block, Block blockClicked, BlockFace blockFace,
                                 Material bucket, ItemStack itemInHand, EquipmentSlot hand) {
        super(player, block, blockClicked, blockFace, bucket, itemInHand, hand);
    }
}
