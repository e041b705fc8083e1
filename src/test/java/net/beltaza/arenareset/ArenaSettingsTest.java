/* Tests the per-arena settings and the other commands: interval, wait, mode, exit, announce, protect, bypass, track, reload, help, tab, PlaceholderAPI. */
package net.beltaza.arenareset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test per arena setting, command or hook, run through the stand-in server's console. */
class ArenaSettingsTest {

    /**
     * Warning tiers of 5, 3 and 1 s go to both chat and the action bar; return-after false leaves
     * ejected players where they were put.
     */
    private static final String SETTINGS = """
            announce:
              warn-seconds: [5, 3, 1]
              show-as: [chat, actionbar]
            players:
              return-after: false
            """;

    @TempDir
    File root;

    /** Starts with the short settings above; {@code arenas} (if given) is written as arenas.yml. */
    private Stand start(String settings, String arenas) throws IOException {
        File file = Stand.data(root, "lang/EN/settings.yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), settings);
        // The data folder already exists from the mkdirs above, since it is the parent of lang/EN.
        if (arenas != null) Files.writeString(Stand.data(root, "arenas.yml").toPath(), arenas);
        return Stand.start(root);
    }

    /**
     * Sets pvp's next timed reset to the given number of seconds ahead, on the server thread.
     */
    private static void arm(Stand stand, long seconds) {
        stand.server.sync(() -> stand.plugin().manager().arena("pvp").armIn(seconds));
    }

    /**
     * Counts over the whole output since start-up.
     */
    private static long count(Stand stand, String text) {
        return stand.server.output().stream().filter(line -> line.contains(text)).count();
    }

    @Test
    void intervalWarnsAtEveryTierOnceThenResets() throws IOException {
        try (Stand stand = start(SETTINGS, null)) {
            stand.arena("pvp").run("skarena interval pvp 5").await("pvp resets every 5 minutes; next in 5m");
            // Arming at 5 s lets all three tiers, 5, 3 and 1, come due.
            arm(stand, 5);
            stand.await("[Builder] [ArenaReset] Arena pvp has been reset.");
            // Tiers two seconds apart, so one late timer run cannot skip a tier.
            for (int tier = 5; tier >= 1; tier -= 2) {
                assertEquals(1, count(stand, "[Builder] [ArenaReset] Arena pvp resets in " + tier + "s!"), "tier " + tier);
            }
            assertTrue(stand.saw("[Builder] [ArenaReset] Arena pvp is being reset..."));
        }
    }

    @Test
    void waitHoldsTheResetWhilePlayersAreInside() throws IOException {
        try (Stand stand = start(SETTINGS, "arenas:\n  pvp:\n    world: world\n    wait-retry-seconds: 1\n")) {
            // The retry is 1 s, so the wait is checked again every second.
            stand.arena("pvp").run("join Alex", "tp Alex 10 65 10", "skarena wait pvp on", "skarena interval pvp 5");
            stand.await("Timed resets of pvp wait while players are inside.");
            arm(stand, 1);
            stand.await("[Alex] [ArenaReset] 1 player(s) still in pvp - the reset waits.");
            assertFalse(stand.saw("is being reset"));
            // 40 64 40 lies outside the box, so the next retry finds pvp empty and resets.
            stand.run("tp Alex 40 64 40").await("[Alex] [ArenaReset] Arena pvp has been reset.");

            // With waiting off, the timed reset ejects Alex instead of holding.
            stand.run("skarena wait pvp off", "tp Alex 10 65 10");
            arm(stand, 1);
            stand.await("[Alex] [ArenaReset] Arena pvp is being reset - you were moved out.");
            assertFalse(stand.saw("still in pvp"));
        }
    }

    @Test
    void modeSetsTheSpeedAndIsSaved() throws IOException {
        try (Stand stand = start(SETTINGS, null)) {
            // The short settings define no modes, so the fast mode's 5000 blocks per tick comes
            // from the jar's defaults.
            stand.arena("pvp").run("skarena mode pvp fast").await("pvp now resets in mode fast (5000 blocks/tick");
            assertTrue(Files.readString(stand.data("arenas.yml").toPath()).contains("mode: fast"));
            stand.run("skarena mode pvp turbo").await("Unknown mode turbo. Modes: ");
            stand.run("skarena info pvp").await("Mode: fast (5000 blocks/tick");
        }
    }

    @Test
    void exitIsRefusedInsideAndUsedByTheEject() throws IOException {
        try (Stand stand = start(SETTINGS, null)) {
            // Builder's place, 40 64 40, lies outside the box, so it is taken as the exit.
            stand.arena("pvp").run("as Builder skarena exit pvp").await("Players leave pvp to world 40 64 40.");
            stand.run("tp Builder 5 65 5", "as Builder skarena exit pvp").await("The exit of pvp must lie outside the arena.");
            stand.run("skarena reset pvp").await("[Builder] [ArenaReset] Arena pvp is being reset - you were moved out.");
            stand.await("[Console] [ArenaReset] Reset pvp in");
            // Return-after is off, so Builder is still at the exit after the reset.
            stand.server.sync(() -> {
                Location at = Bukkit.getOnlinePlayers().iterator().next().getLocation();
                assertEquals(40, at.getBlockX());
                assertEquals(40, at.getBlockZ());
            });
            stand.run("as Builder skarena exit pvp clear").await("Players leave pvp by the exit command or the world spawn again.");
        }
    }

    @Test
    void announceOffSilencesAndOnReachesChatAndActionBar() throws IOException {
        try (Stand stand = start(SETTINGS, null)) {
            stand.arena("pvp").run("skarena announce pvp off", "skarena reset pvp").await("[Console] [ArenaReset] Reset pvp in");
            // Five extra ticks give any announcement time to appear before the check that none
            // did.
            stand.server.ticks(5);
            assertFalse(stand.saw("Arena pvp"));
            stand.run("skarena announce pvp on", "skarena reset pvp").await("[Builder] actionbar: Arena pvp has been reset.");
            assertTrue(stand.saw("[Builder] [ArenaReset] Arena pvp is being reset..."));
        }
    }

    @Test
    void protectRefusesAPlayersBreak() throws IOException {
        try (Stand stand = start(SETTINGS, null)) {
            stand.arena("pvp").run("join Alex", "skarena protect pvp on").await("Arena 'pvp': build protection active");
            // The break comes two ticks after protection is turned on; Alex has no bypass, so it
            // is cancelled.
            stand.run("wait 2", "break Alex 5 64 5").await("break 5 64 5: cancelled");
        }
    }

    @Test
    void bypassLetsStaffBreak() throws IOException {
        try (Stand stand = start(SETTINGS, null)) {
            stand.arena("pvp").run("join Mod", "perm Mod skarenareset.bypass", "skarena protect pvp on");
            stand.await("Arena 'pvp': build protection active");
            // Mod has the bypass permission, and bypass is turned on before the break, so the
            // break goes through.
            stand.run("wait 2", "as Mod skarena bypass on", "break Mod 5 64 5").await("break 5 64 5: now air");
            assertTrue(stand.saw("[Mod] [ArenaReset] Build protection bypass on."));
        }
    }

    @Test
    void trackComparesOnlyChangedSectionsUnlessFull() throws IOException {
        try (Stand stand = start(SETTINGS, null)) {
            // A dirt layer at y 80 lifts the box into the next section, which a tracked reset reaches
            // by skipping the saved layers below it: the dirt comes back only if the skip stays in step.
            stand.arena("pvp").run("fill 0 80 0 20 80 20 dirt", "tp Builder 20 80 20", "as Builder skarena pos2",
                    "tp Builder 40 64 40", "as Builder skarena save pvp").await("Saved pvp: 7497 blocks");
            // A tracked arena with no reset yet since tracking began still compares the whole
            // area.
            stand.run("skarena track pvp on", "skarena info pvp").await("next reset compares the whole area");
            stand.run("skarena reset pvp").await("Reset pvp in");
            // Nothing changed since the tracked reset, so no section is compared.
            stand.run("skarena info pvp").await("next reset compares 0 changed section(s)");
            // The two breaks lie in two different sections, one in chunk 0,0 at y 80 and one in
            // chunk 1,0 at y 64.
            stand.run("break Builder 1 80 1", "break Builder 17 64 1", "skarena info pvp").await("compares 2 changed section(s)");
            // ChangeTracker.volume of the two sections: 16x16 blocks at y 80 in chunk 0,0 and 5x16 over y 64-79 in chunk 1,0.
            stand.run("skarena reset pvp").await("2 of " + (256 + 1280) + " blocks changed");
            stand.run("block 1 80 1", "block 17 64 1").await("block 17 64 1: minecraft:stone");
            assertTrue(stand.saw("block 1 80 1: minecraft:dirt"));

            // fill changes a block without an event, so only a full reset finds it.
            stand.run("fill 5 64 5 5 64 5 air", "skarena reset pvp now").await("Reset pvp in");
            // The fill fired no event, so the tracked reset skipped that section and the air
            // stays.
            stand.run("block 5 64 5").await("block 5 64 5: minecraft:air");
            // The full box, 0 64 0 to 20 80 20, is 21x17x21 = 7497 blocks, and the one air block
            // is found.
            stand.run("skarena reset pvp now full").await("1 of 7497 blocks changed");
            stand.run("block 5 64 5").await("block 5 64 5: minecraft:stone");
        }
    }

    @Test
    void reloadRereadsSettingsAndKeepsTheCountdown() throws IOException {
        try (Stand stand = start(SETTINGS, null)) {
            stand.arena("pvp").run("skarena interval pvp 5").await("resets every 5 minutes");
            // Arming at 100 s sets a countdown that a reload must not reset.
            arm(stand, 100);
            Files.writeString(stand.data("lang/EN/settings.yml").toPath(), SETTINGS + "messages:\n  reloaded: \"Fresh: %count%\"\n");
            // The reloaded message text shows that the file was read again; %count% is the one
            // arena.
            stand.run("skarena reload").await("[Console] [ArenaReset] Fresh: 1");
            long left = stand.plugin().manager().arena("pvp").secondsUntilReset();
            // Only a few seconds have passed, so between 90 and 100 seconds must be left.
            assertTrue(left > 90 && left <= 100, "left " + left);
        }
    }

    @Test
    void helpForNoOrUnknownWordAndNoneWithoutPermission() throws IOException {
        try (Stand stand = start(SETTINGS, null)) {
            stand.run("skarena").await("[Console] SKArenaReset commands:");
            assertTrue(stand.saw("/skarena protect <name|all> on|off") && stand.saw("/skarena track <name|all> on|off"));
            // An unknown word also prints the help.
            stand.run("skarena frobnicate").await("/skarena reload - re-read the settings");
            stand.run("join Alex", "as Alex skarena").await("[Alex] [ArenaReset] You do not have permission to do that.");
            // Alex lacks the permission, so no help header is sent.
            assertFalse(stand.saw("commands:"));
        }
    }

    @Test
    void tabCompletesByPermission() throws IOException {
        try (Stand stand = start(SETTINGS, null)) {
            stand.run("join Builder op", "join Mod", "perm Mod skarenareset.bypass", "join Alex",
                    "tab Builder skarena re", "tab Builder skarena mode pvp f", "tab Mod skarena ",
                    "tab Mod skarena bypass o", "tab Alex skarena ");
            // The lists are awaited in the order the tab commands ran; Alex, with no permission,
            // gets an empty list.
            for (String list : new String[]{"[reset, reload]", "[fast]", "[bypass]", "[on, off]", "[]"}) {
                stand.await("tab: " + list);
            }
        }
    }

    @Test
    void placeholdersAnswerCountAndPerArenaFields() throws IOException {
        try (Stand stand = start(SETTINGS, null)) {
            stand.arena("pvp").run("papi Builder %skarenareset_count% %skarenareset_state_pvp% %skarenareset_blocks_pvp% %skarenareset_state_nope%");
            // An arena that does not exist leaves its placeholder as written.
            stand.await("papi: 1 idle 1323 %skarenareset_state_nope%");
        }
    }
}
