/* Tests BuildGuard's event branches on a protected arena: blasts, fire, sponges, flow, pistons, entities, buckets, throttle and bypass. */
package net.beltaza.arenareset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.ExplosionResult;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.SpongeAbsorbEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The stone arena pvp (0 64 0 to 20 66 20) with a dry stair at 1 66 1, a wet one at 2 66 2 and a piston at 3 66 3, protected. */
class BuildGuardTest {

    /**
     * One temporary folder serves the whole class, because it is static, so every test meets the
     * same server and the same saved arena.
     */
    @TempDir
    static File root;
    /**
     * Shared by all tests, so world changes one test makes stay in place for the others, in
     * whatever order JUnit runs them.
     */
    static Stand stand;
    /**
     * Set only after the server has started, since Bukkit.getWorld needs the running server.
     */
    static World w;

    @BeforeAll
    static void protect() {
        stand = Stand.start(root).arena("pvp");
        // The stairs and the piston are placed before the second save, so the snapshot counts them
        // as saved blocks: a dry stair, a waterlogged stair and a piston inside the stone box.
        stand.run("fill 1 66 1 1 66 1 oak_stairs", "fill 2 66 2 2 66 2 oak_stairs[waterlogged=true]",
                "fill 3 66 3 3 66 3 piston", "as Builder skarena save pvp").await("Saved pvp");
        // Protection is switched on only after the save has finished, so the save itself is never
        // refused.
        stand.run("skarena protect pvp on").await("build protection active");
        w = Bukkit.getWorld("world");
    }

    @AfterAll
    static void stop() {
        stand.close();
    }

    /**
     * Fires the event through the plugin manager so the plug-in's listeners handle it, then reads
     * the cancel flag; callers pass only Cancellable events, and the cast fails for any other.
     */
    static boolean cancelled(Event event) {
        Bukkit.getPluginManager().callEvent(event);
        return ((Cancellable) event).isCancelled();
    }

    static Block at(int x, int y, int z) {
        return w.getBlockAt(x, y, z);
    }

    @Test
    void blastsFireSpongesAndFlowSpareOnlySavedBlocks() {
        stand.server.sync(() -> {
            // Dirt replaces the saved stone here, so this block no longer matches the snapshot and
            // counts as placed.
            at(6, 64, 6).setType(Material.DIRT);
            // x 30 lies beyond the arena's x range of 0 to 20, so that block is outside it.
            Block saved = at(5, 64, 5), placed = at(6, 64, 6), outside = at(30, 64, 30);
            // The block list is a mutable ArrayList, because the listener removes entries from it
            // rather than cancelling the blast.
            EntityExplodeEvent blast = new EntityExplodeEvent(new Entity(saved.getLocation()), saved.getLocation(),
                    new ArrayList<>(List.of(saved, placed, outside)), 1, ExplosionResult.DESTROY);
            assertFalse(cancelled(blast));
            // Only the saved block is removed; the placed and outside blocks stay, in their
            // original order.
            assertEquals(List.of(placed, outside), blast.blockList());
            assertEquals(List.of(outside), blockBlast(saved, ExplosionResult.DESTROY));
            // With KEEP, and with TRIGGER_BLOCK on the next line, both blocks stay in the list, so
            // only DESTROY blasts are trimmed.
            assertEquals(2, entityBlast(saved, ExplosionResult.KEEP).size());
            assertEquals(2, blockBlast(saved, ExplosionResult.TRIGGER_BLOCK).size());

            assertTrue(cancelled(new BlockBurnEvent(saved, null)));
            assertFalse(cancelled(new BlockBurnEvent(placed, null)));
            // The sponge at y 67 is above the arena's top layer of 66; it absorbs one saved block
            // and one outside block.
            SpongeAbsorbEvent sponge = new SpongeAbsorbEvent(at(5, 67, 5),
                    new ArrayList<>(List.of(saved.getState(), outside.getState())));
            // The cancel flag is not checked here; only the trimmed block list is.
            cancelled(sponge);
            assertEquals(1, sponge.getBlocks().size());
            assertEquals(outside, sponge.getBlocks().get(0).getBlock());

            // Clearing this saved stone makes the target differ from the snapshot, so flow into it
            // is allowed.
            at(7, 65, 7).setType(Material.AIR);
            // Flow from above the arena into 5 66 5, a saved stone block, is cancelled.
            assertTrue(cancelled(new BlockFromToEvent(at(5, 67, 5), saved.getRelative(0, 2, 0))));
            assertFalse(cancelled(new BlockFromToEvent(at(7, 66, 7), at(7, 65, 7))));
        });
    }

    /**
     * Blasts one saved and one outside block and returns the list the listeners leave behind.
     */
    static List<Block> entityBlast(Block saved, ExplosionResult result) {
        EntityExplodeEvent blast = new EntityExplodeEvent(new Entity(saved.getLocation()), saved.getLocation(),
                new ArrayList<>(List.of(saved, at(30, 64, 30))), 1, result);
        cancelled(blast);
        return blast.blockList();
    }

    static List<Block> blockBlast(Block saved, ExplosionResult result) {
        BlockExplodeEvent blast = new BlockExplodeEvent(saved, saved.getState(),
                new ArrayList<>(List.of(saved, at(30, 64, 30))), 1, result);
        cancelled(blast);
        return blast.blockList();
    }

    @Test
    void outsidePistonsAndMobsAreStoppedFallingBlocksAndInnerPistonsAreNot() {
        stand.server.sync(() -> {
            // The piston at x 22 stands outside the arena and pushes the edge block at x 20, so
            // the push is cancelled.
            assertTrue(cancelled(new BlockPistonExtendEvent(at(22, 65, 5), List.of(at(20, 65, 5)), BlockFace.WEST)));
            // The saved piston inside the arena pushing east is not cancelled.
            assertFalse(cancelled(new BlockPistonExtendEvent(at(3, 66, 3), List.of(at(4, 66, 3)), BlockFace.EAST)));

            // The spot is one block above the arena's top layer, where the mob and the falling
            // block stand.
            Location spot = at(9, 67, 9).getLocation();
            Entity mob = new Entity(spot);
            FallingBlock sand = new FallingBlock(spot);
            // A mob turning saved stone to air is cancelled; turning it to stone, the saved block,
            // is not; a falling block turning it to air is not cancelled either.
            assertTrue(cancelled(new EntityChangeBlockEvent(mob, at(9, 66, 9), Bukkit.createBlockData("air"))));
            assertFalse(cancelled(new EntityChangeBlockEvent(mob, at(9, 66, 9), Bukkit.createBlockData("stone"))));
            assertFalse(cancelled(new EntityChangeBlockEvent(sand, at(9, 66, 9), Bukkit.createBlockData("air"))));
            // Removed so the entities do not stay in the shared world for later tests.
            mob.remove();
            sand.remove();
        });
    }

    @Test
    void bucketTakesOnlyWaterTheSnapshotSavedDry() {
        stand.server.sync(() -> {
            // The stair at 1 66 1 was saved dry, so the water added now is not part of the
            // snapshot and may be taken with a bucket.
            w.setBlockData(1, 66, 1, Bukkit.createBlockData("oak_stairs[waterlogged=true]"));
            assertFalse(cancelled(fill(at(1, 66, 1))));
            // The stair at 2 66 2 was saved waterlogged, so emptying it is cancelled.
            assertTrue(cancelled(fill(at(2, 66, 2))));
        });
    }

    static Player player(String name) {
        // Throws NoSuchElementException if nobody of that name is online; Builder joined in
        // arena().
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }

    static PlayerBucketFillEvent fill(Block block) {
        // The clicked block and the liquid block are the same; no item stack is given.
        return new PlayerBucketFillEvent(player("Builder"), block, block, BlockFace.UP, Material.BUCKET, null,
                EquipmentSlot.HAND);
    }

    @Test
    void refusalsAreToldOnceInTwoSecondsAndBypassNeedsThePermission() {
        // Counting starts from this absolute output index, because every run call below moves
        // Stand's own mark.
        int from = stand.server.output().size();
        // Alex is not an op; the first two breaks fall inside one message window and the third
        // comes after the wait.
        stand.run("join Alex", "break Alex 10 64 10", "break Alex 10 64 11", "wait 42", "break Alex 10 64 12");
        // Three breaks are cancelled but Alex is told only twice, so the second refusal is not
        // told.
        assertEquals(2, told(from, "cannot change arena pvp"));
        assertEquals(3, told(from, ": cancelled"));

        // An op who is refused gets a hint about the bypass command instead.
        stand.run("join Staff op", "break Staff 12 64 12").await("[Staff] [ArenaReset] Arena pvp is protected - /skarena bypass lets you build.");
        stand.run("as Staff skarena bypass on", "break Staff 12 64 12").await("12 64 12: now air");
        // Op is removed on the main thread; with bypass still on, the next break is cancelled, so
        // bypass alone does not let Staff build without the permission.
        stand.server.sync(() -> player("Staff").setOp(false));
        stand.run("wait 42", "break Staff 13 64 13").await("13 64 13: cancelled");
        assertTrue(stand.saw("cannot change arena pvp"));
    }

    /**
     * Unlike Stand.saw, this counts matches from a given absolute index, across several run calls.
     */
    static long told(int from, String text) {
        List<String> out = stand.server.output();
        return out.subList(from, out.size()).stream().filter(line -> line.contains(text)).count();
    }
}
