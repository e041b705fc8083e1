/*
 * Stand-in for Paper's PlayerBucketEmptyEvent: a player empties a bucket; getBlock() is where the
 * liquid is put. All members live in PlayerBucketEvent.
 */
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A player empties a bucket. */
public class PlayerBucketEmptyEvent extends PlayerBucketEvent {

    public PlayerBucketEmptyEvent(Player player, Block block, Block blockClicked, BlockFace blockFace,
                                  Material bucket, ItemStack itemInHand, EquipmentSlot hand) {
        super(player, block, blockClicked, blockFace, bucket, itemInHand, hand);
    }
}
