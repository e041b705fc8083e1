/* Tests the arena's life from start and stop to info: config files, wand, corners, save, reset, lockdown, cancel, delete, list. */
package net.beltaza.arenareset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Container;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test per job. The first-start test runs first: ConfigFile caches the language per JVM,
 * so only the JVM's first start writes config.yml. Tests that act during a reset use {@link #SLOW}.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ArenaLifecycleTest {

    /** Arena "pvp" (1323 blocks) resets in about 2.7 s after a 1 s eject delay; countdowns last 2 s. */
    private static final String SLOW = """
            reset:
              modes:
                slow: 25
              default-mode: slow
            players:
              eject-delay-ticks: 20
            announce:
              warn-seconds: [2, 1]
              countdown-on-command: true
            """;

    @TempDir
    File root;

    /**
     * The settings file has to exist before Stand.start so the first load reads the slow mode,
     * eject delay and countdown; mkdirs is needed because a fresh temp dir has no lang/EN folder.
     */
    private Stand slow() throws IOException {
        File file = Stand.data(root, "lang/EN/settings.yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), SLOW);
        return Stand.start(root);
    }

    /**
     * Finds an online player by name; orElseThrow fails the test at once if that player never
     * joined.
     */
    private static Player player(String name) {
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow();
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 s in all, then asserts once more, so a condition
     * that never comes true fails the test instead of falling through.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    private String read(String path) throws IOException {
        return Files.readString(Stand.data(root, path).toPath());
    }

    /**
     * The reset is still running when the try block closes the server, so the stop has to cancel a
     * live job and free the chunks it holds.
     */
    @Test
    void startHooksEverythingAndStopCancelsResetsAndReleasesTickets() throws Exception {
        World world;
        ArenaManager.Run run;
        try (Stand stand = slow()) {
            assertTrue(stand.saw("[SKArenaReset] SKArenaReset ready - 0 arena(s) on record."));
            assertTrue(stand.saw("PlaceholderAPI hooked") && stand.saw("SKArenaReset 1.0.0 started on Paper."));
            // At 25 blocks per tick plus the 20-tick eject delay, this reset lasts about 2.7 s,
            // well past the close below.
            stand.arena("pvp").run("skarena reset pvp now").await("Resetting pvp...");
            world = Bukkit.getWorld("world");
            // The run is taken while the plugin is up so its job can still be checked after
            // shutdown.
            run = stand.plugin().manager().run("pvp");
            // Waiting until the job holds chunk tickets makes the empty check after close prove
            // that the tickets were released, not that none were ever taken.
            until(() -> !world.getPluginChunkTickets().isEmpty());
        }
        assertTrue(run.job().cancelled());
        assertTrue(world.getPluginChunkTickets().isEmpty());
        // A second start on the same root reads the arenas.yml the first run wrote, so pvp is
        // still on record.
        try (Stand again = Stand.start(root)) {
            assertTrue(again.saw("ready - 1 arena(s) on record."));
        }
    }

    @Test
    @Order(1)
    void firstStartWritesConfigFilesAndMovesAnOldSettingsFile() throws Exception {
        // An old-style settings.yml at the data root; after the first start it must be gone, with
        // its prefix kept and the jar's other keys, such as entry-blocked, added under lang/EN.
        File old = Stand.data(root, "settings.yml");
        old.getParentFile().mkdirs();
        Files.writeString(old.toPath(), "prefix: \"[Old] \"\n");
        try (Stand stand = Stand.start(root)) {
            assertTrue(read("config.yml").contains("language: EN"));
            assertTrue(stand.data("arenas.yml").isFile());
            assertFalse(old.exists());
            String moved = read("lang/EN/settings.yml");
            assertTrue(moved.contains("[Old]") && moved.contains("entry-blocked:"), moved);
            // The reply carries the "[Old] " prefix, which proves that the moved file is the one
            // the plugin reads.
            stand.run("skarena list").await("[Console] [Old] No arenas saved yet.");
        }
    }

    @Test
    void wandIsGivenUnlessTheInventoryIsFull() {
        try (Stand stand = Stand.start(root)) {
            stand.run("join Builder op", "as Builder skarena wand").await("[Builder] [ArenaReset] Here is the wand");
            Player builder = player("Builder");
            // The wand is expected in slot 0, the first slot of an empty inventory.
            ItemStack wand = builder.getInventory().getItem(0);
            assertTrue(stand.plugin().isWand(wand));
            assertEquals("§6Arena Wand", wand.getItemMeta().getDisplayName());
            assertEquals(2, wand.getItemMeta().getLore().size());
            // Slots 1 to 35 plus the wand in slot 0 fill all 36 main slots, so the second wand has
            // no free slot; the change runs on the server thread through sync.
            stand.server.sync(() -> {
                for (int i = 1; i < 36; i++) builder.getInventory().setItem(i, new ItemStack(Material.STICK));
            });
            stand.run("as Builder skarena wand").await("[Builder] [ArenaReset] Your inventory is full");
        }
    }

    @Test
    void wandClicksSetTheCornersAndShowTheBox() {
        try (Stand stand = Stand.start(root)) {
            // Alex has no wand, so a click must not set a corner.
            stand.run("join Alex op", "click Alex left 1 64 2");
            assertFalse(stand.saw("Corner 1"));
            // With only corner 1 set, the selection size and dimensions show as dashes.
            stand.run("join Builder op", "as Builder skarena wand", "click Builder left 1 64 2")
                    .await("[Builder] [ArenaReset] Corner 1 set at world 1 64 2. Selection: - blocks (-).");
            // The plugin cancels the wand click, so the clicked block is not touched.
            assertTrue(stand.saw("click Builder left 1 64 2 (event cancelled)"));
            // From 1 64 2 to 3 66 5 the box is 3 wide in x, 3 high and 4 deep in z, so 3x3x4 = 36
            // blocks.
            stand.run("click Builder right 3 66 5")
                    .await("Corner 2 set at world 3 66 5. Selection: 36 blocks (3x3x4).");
        }
    }

    @Test
    void posSetsTheCornerWhereThePlayerStands() {
        try (Stand stand = Stand.start(root)) {
            stand.run("join Builder op", "tp Builder 0 64 0", "as Builder skarena pos1")
                    .await("[Builder] [ArenaReset] Corner 1 set at world 0 64 0. Selection: - blocks (-).");
            // Corners are block coordinates: 2.7 becomes 2 and -3.2 becomes -4, so the box from 0
            // 64 0 to 2 65 -4 is 3x2x5 = 30 blocks.
            stand.run("tp Builder 2.7 65 -3.2", "as Builder skarena pos2")
                    .await("Corner 2 set at world 2 65 -4. Selection: 30 blocks (3x2x5).");
        }
    }

    @Test
    void saveWritesSnapshotAndEntryAndKeepsSettingsWhenResaved() throws Exception {
        try (Stand stand = Stand.start(root)) {
            // Each refusal is checked in turn: the console has no corners, a colon makes the name
            // invalid, Alex has no corners yet, and then his corners lie in two worlds.
            stand.run("skarena save pvp").await("[Console] [ArenaReset] Only a player can do that.");
            stand.run("join Alex op", "as Alex skarena save a:b").await("[Alex] [ArenaReset] a:b is not a valid name");
            stand.run("as Alex skarena save pvp").await("[Alex] [ArenaReset] Set both corners first");
            stand.run("as Alex skarena pos1", "tp Alex 0 64 0 world_nether", "as Alex skarena pos2",
                    "as Alex skarena save pvp")
                    .await("[Alex] [ArenaReset] Your two corners are in different worlds.");
            // The helper saves pvp from 0 64 0 to 20 66 20, which is 21x3x21 = 1323 blocks
            // spanning chunks 0 and 1 in x and z, so 4 chunks.
            stand.arena("pvp");
            assertTrue(stand.saw("Saving pvp: 1323 blocks in 4 chunks..."));
            assertTrue(stand.data("arenas/pvp.skarena").isFile());
            assertTrue(read("arenas.yml").contains("blocks: 1323"));
            // Moving corner 2 to 10 66 10 gives 11x3x11 = 363 blocks; the mode set before the
            // re-save must survive it.
            stand.run("as Builder skarena mode pvp fast", "tp Builder 10 66 10", "as Builder skarena pos2",
                    "as Builder skarena save pvp").await("Saved pvp: 363 blocks");
            String entry = read("arenas.yml");
            assertTrue(entry.contains("blocks: 363") && entry.contains("mode: fast"), entry);
        }
    }

    @Test
    void resetRestoresBlocksEmptiesContainersRemovesDropsAndReturnsPlayers() throws Exception {
        try (Stand stand = slow()) {
            // The chest is saved into the snapshot, so the diamond added afterwards is what the
            // reset has to clear.
            stand.arena("pvp").run("fill 10 65 10 10 65 10 chest", "as Builder skarena save pvp").await("Saved pvp");
            World world = Bukkit.getWorld("world");
            stand.server.sync(() -> ((Container) world.getBlockState(10, 65, 10)).getInventory()
                    .addItem(new ItemStack(Material.DIAMOND)));
            // One stone block becomes air, an item is dropped, and Alex stands inside the box when
            // the reset starts.
            stand.run("fill 5 66 5 5 66 5 air", "drop 3 65 3", "join Alex", "tp Alex 15 65 15",
                    "skarena reset pvp now");
            stand.await("[Console] [ArenaReset] Resetting pvp...");
            stand.await("[Alex] [ArenaReset] Arena pvp is being reset - you were moved out.");
            // An empty sync task waits for the server thread, so the eject teleport has been
            // applied before Alex's position is read.
            stand.server.sync(() -> { });
            assertEquals(0.5, player("Alex").getLocation().getX(), "ejected to the world spawn");
            stand.await("[Console] [ArenaReset] Reset pvp in");
            // Only the block made into air differs from the snapshot, so 1 of 1323 blocks is
            // changed.
            assertTrue(stand.saw(": 1 of 1323 blocks changed."));
            stand.await("[Alex] [ArenaReset] Arena pvp is reset - welcome back.");
            // Alex comes back to x 15, where he stood before the eject.
            assertEquals(15.0, player("Alex").getLocation().getX());
            assertTrue(stand.saw("[Alex] [ArenaReset] Arena pvp is being reset..."));
            assertTrue(stand.saw("[Alex] [ArenaReset] Arena pvp has been reset."));
            assertEquals(Material.STONE, world.getType(5, 66, 5));
            assertTrue(((Container) world.getBlockState(10, 65, 10)).getInventory().isEmpty());
            assertTrue(world.getEntities().stream().noneMatch(e -> e instanceof Item));
        }
    }

    @Test
    void nonAdminsCannotWalkIntoAnArenaWhileItResets() throws Exception {
        try (Stand stand = slow()) {
            // Alex, who is not an op, is refused entry into the resetting box, while Builder is
            // let in.
            stand.arena("pvp").run("join Alex", "tp Alex 30 65 30", "skarena reset pvp now",
                    "tp Alex 10 65 10", "tp Builder 10 65 10");
            stand.await("tp Alex: cancelled, stays at world 30.0 65.0 30.0");
            assertTrue(stand.saw("[Alex] [ArenaReset] This arena is being reset - please wait."));
            assertTrue(stand.saw("tp Builder: now at world 10.0 65.0 10.0"));
            stand.await("Reset pvp in");
            // Once the reset has finished, the same teleport goes through.
            stand.run("tp Alex 10 65 10").await("tp Alex: now at world 10.0 65.0 10.0");
        }
    }

    @Test
    void cancelStopsACountdownElseARunningReset() throws Exception {
        try (Stand stand = slow()) {
            // 70 ticks: past the 2 s countdown and the once-a-second tick that would start it.
            stand.arena("pvp").run("skarena reset pvp", "skarena cancel pvp", "wait 70")
                    .await("The countdown for pvp was stopped.");
            assertTrue(stand.saw("Resetting pvp in 2s."));
            assertFalse(stand.saw("Resetting pvp..."));
            // At 30 ticks the 20-tick eject delay is over, so this cancel stops a running reset
            // rather than a countdown.
            stand.run("skarena reset pvp now", "wait 30", "skarena cancel pvp").await("The reset of pvp was stopped.");
            stand.await("Resetting pvp failed: cancelled");
            stand.run("skarena cancel pvp").await("pvp is not being reset.");
            // Neither cancel may lead to a finished-reset line.
            assertFalse(stand.saw("Reset pvp in"));
        }
    }

    @Test
    void deleteRemovesArenaSnapshotEntryAndProtection() throws Exception {
        try (Stand stand = Stand.start(root)) {
            // Protection is turned on before the delete, so the break below shows that the delete
            // also removed it.
            stand.arena("pvp").run("skarena protect pvp on", "skarena delete pvp").await("Arena pvp deleted.");
            assertFalse(stand.data("arenas/pvp.skarena").exists());
            assertFalse(read("arenas.yml").contains("pvp"));
            stand.run("join Alex", "break Alex 5 66 5", "skarena info pvp").await("There is no arena called pvp.");
            // Alex is not an op, yet the break goes through because pvp no longer exists.
            assertTrue(stand.saw("break 5 66 5: now air"));
        }
    }

    @Test
    void listShowsEachArenaAndPercentWhileResetting() throws Exception {
        try (Stand stand = slow()) {
            stand.run("skarena list").await("No arenas saved yet.");
            stand.arena("pvp").run("skarena list").await("Arenas (1):");
            // No interval is set, so the next reset shows as never.
            assertTrue(stand.saw("pvp - world, 1323 blocks, slow, next reset: never"));
            // The list comes right after the reset starts, while the eject delay still holds back
            // the first block, so it shows 0%.
            stand.run("skarena reset pvp now", "skarena list").await("pvp - world, 1323 blocks, slow, resetting 0%");
        }
    }

    @Test
    void infoShowsBoxModeTimesTogglesAndPercent() throws Exception {
        try (Stand stand = slow()) {
            stand.arena("pvp").run("skarena info pvp").await("Arena pvp in world");
            // 1323 blocks at 25 per tick take 53 ticks, which this line shows as about 2s; no
            // interval, exit or tracking is set for pvp.
            for (String line : List.of("Box: 0 64 0 to 20 66 20 (21x3x21, 1323 blocks, 4 chunks)",
                    "Saved: 1323 blocks on 20",
                    "Mode: slow (25 blocks/tick, about 2s)", "Interval: 0 min, next: never, countdown: -",
                    "Announce: true, wait for players: false, exit: -", "Build protection: false",
                    "Change tracking: false, next reset compares the whole area")) {
                // The line itself is the failure message, so a failed run names the line that is
                // missing.
                assertTrue(stand.saw(line), line);
            }
            stand.run("skarena reset pvp now", "skarena info pvp").await("Arena pvp in world - resetting 0%");
        }
    }
}
