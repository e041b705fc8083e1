/* Tests ArenaManager's reset rules through the console: refusals, countdown, wait-while-occupied and the stall stop. */
package net.beltaza.arenareset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts its own server with a short settings.yml (the jar fills the other keys) and the arena pvp. */
class ArenaManagerTest {

    @TempDir
    File root;

    /**
     * Writes the short settings before the server starts, then returns the stand with arena pvp
     * saved.
     */
    Stand start(String settings) throws IOException {
        File file = Stand.data(root, "lang/EN/settings.yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), settings);
        return Stand.start(root).arena("pvp");
    }

    /**
     * Counts only output lines after index from, so lines from start-up or earlier steps are left
     * out.
     */
    long count(int from, Stand stand, String text) {
        return stand.server.output().stream().skip(from).filter(line -> line.contains(text)).count();
    }

    @Test
    void refusesBusyFullQueueAndMissingSnapshot() throws IOException {
        // With max-concurrent 1, one running reset fills the queue.
        try (Stand stand = start("reset:\n  modes:\n    normal: 2\n  max-concurrent: 1\n")) {
            stand.run("as Builder skarena save ctf").await("Saved ctf");
            // The second pvp reset is refused as busy, and ctf is refused because pvp takes the
            // only slot.
            stand.run("skarena reset pvp now", "skarena reset pvp now", "skarena reset ctf now")
                    .await("1 reset(s) are already running - try ctf");
            assertTrue(stand.saw("Resetting pvp..."));
            assertTrue(stand.saw("pvp is busy with a save or reset"));

            // The snapshot is looked for before the queue, so this refusal comes while pvp still runs.
            assertTrue(stand.data("arenas/ctf.skarena").delete());
            stand.run("skarena reset ctf now").await("ctf has no saved snapshot");
        }
    }

    @Test
    void commandCountdownWarnsEachTierOnce() throws IOException {
        try (Stand stand = start("announce:\n  warn-seconds: [3, 2, 1]\n  countdown-on-command: true\n")) {
            int from = stand.server.output().size();
            // The second command comes while the first countdown runs and is refused, so each tier
            // must still appear only once.
            stand.run("skarena reset pvp", "skarena reset pvp");
            stand.await("countdown for pvp is already running");
            stand.await("Reset pvp in");
            assertEquals(1, count(from, stand, "Resetting pvp in 3s"));
            for (int tier = 1; tier <= 3; tier++) assertEquals(1, count(from, stand, "[Builder] [ArenaReset] Arena pvp resets in " + tier + "s"));
            assertEquals(1, count(from, stand, "Resetting pvp..."));
        }
    }

    @Test
    void occupiedArenaWaitsThenResetsAfterWaitMax() throws IOException {
        File arenas = Stand.data(root, "arenas.yml");
        arenas.getParentFile().mkdirs();
        // arenas.yml is written before start, so pvp loads with a one-minute interval and with a 1
        // s retry and 1 s limit for waiting while occupied.
        Files.writeString(arenas.toPath(), "arenas:\n  pvp:\n    world: world\n    interval-minutes: 1\n"
                + "    wait-while-occupied: true\n    wait-retry-seconds: 1\n    wait-max-seconds: 1\n");
        try (Stand stand = start("")) {
            stand.run("join Alex", "tp Alex 5 65 5");
            // armIn(0) makes the timed reset due at once; it runs on the server thread.
            stand.server.sync(() -> stand.plugin().manager().arena("pvp").armIn(0));
            stand.await("[Alex] [ArenaReset] 1 player(s) still in pvp - the reset waits");
            // After the 1 s wait-max, the reset goes ahead with Alex still inside.
            stand.await("waited 1 seconds for players to leave - resetting anyway");
            stand.await("Arena 'pvp' reset:");
        }
    }

    @Test
    void resetWithoutProgressIsStoppedAfterStallSeconds() throws IOException {
        // A job waits for eject-delay-ticks before its first block: the one way to stall in the stand-in.
        try (Stand stand = start("reset:\n  stall-seconds: 5\nplayers:\n  eject-delay-ticks: 400\n")) {
            // The 400-tick eject delay, 20 s, outlasts the 5 s stall limit, so the job is stopped
            // with no block done.
            stand.run("skarena reset pvp now").await("Reset of arena 'pvp' made no progress for 5 seconds and was stopped at 0 percent");
            stand.server.sync(() -> assertTrue(stand.plugin().manager().run("pvp").job().cancelled()));
        }
    }
}
