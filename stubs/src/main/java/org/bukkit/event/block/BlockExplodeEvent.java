/*
 * Stand-in for Paper's BlockExplodeEvent: a block (a bed, a respawn anchor) explodes. blockList()
 * is the live list of blocks it will break; handlers may remove blocks from it to spare them.
 */
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.ExplosionResult;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;

/** A block explosion. */
public class BlockExplodeEvent extends BlockEvent implements Cancellable {

    private final List<Block> blocks;
    private final ExplosionResult result;
    private boolean cancelled;

    /** {@code blocks} must be modifiable: handlers remove from it. */
    public BlockExplodeEvent(Block what, BlockState blockState, List<Block> blocks, float yield,
                             ExplosionResult result) {
        super(what);
        this.blocks = blocks;
        this.result = result;
    }

    public List<Block> blockList() {
        return blocks;
    }

    public ExplosionResult getExplosionResult() {
        return result;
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
