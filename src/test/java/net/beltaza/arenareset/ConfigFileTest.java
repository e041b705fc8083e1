/* Tests ConfigFile in the running plug-in: broken files stay, and the user's reset modes are not filled from the jar. */
package net.beltaza.arenareset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** settings.yml and arenas.yml as a server owner meets them. */
class ConfigFileTest {

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private static String read(File file) throws IOException {
        return Files.readString(file.toPath());
    }

    @Test
    void brokenFilesAreNeverWrittenOver(@TempDir File root) throws IOException {
        // An unclosed flow sequence, so the file cannot be parsed.
        String badSettings = "messages:\n  list-empty: [oops\n";
        File settings = Stand.data(root, "lang/EN/settings.yml");
        write(settings, badSettings);
        try (Stand stand = Stand.start(root)) {
            stand.run("skarena list").await("No arenas saved yet.");
            // The error is reported on the console, and the file keeps these bytes, as checked at
            // the end of the test.
            assertTrue(stand.server.output().stream().anyMatch(line -> line.contains("settings.yml has a YAML error")));
            stand.arena("pvp");
            File arenas = stand.data("arenas.yml");
            String good = read(arenas);
            // Appending an unclosed sequence breaks the saved arenas.yml.
            String bad = good + "oops: [\n";
            write(arenas, bad);
            stand.run("skarena reload").await("arenas.yml has a YAML error");
            // The save itself still completes, but the broken file is left untouched, as checked
            // on the next lines.
            stand.run("as Builder skarena save pvp2").await("Not writing arenas.yml");
            stand.await("Saved pvp2");
            assertEquals(bad, read(arenas));

            // Fixed and reloaded, the file is written again.
            write(arenas, good);
            // Once reloaded without errors, a change is written to arenas.yml again.
            stand.run("skarena reload", "skarena interval pvp 15").await("resets every 15 minutes");
            assertEquals(15, YamlConfiguration.loadConfiguration(arenas).getInt("arenas.pvp.interval-minutes"));
            assertEquals(badSettings, read(settings));
        }
    }

    @Test
    void filledModesGetNoJarModesButOtherKeysDo(@TempDir File root) throws IOException {
        // modes holds only turbo, and stall-seconds is left out.
        write(Stand.data(root, "lang/EN/settings.yml"), "reset:\n  modes:\n    turbo: 9000\n");
        try (Stand stand = Stand.start(root)) {
            YamlConfiguration merged = YamlConfiguration.loadConfiguration(stand.data("lang/EN/settings.yml"));
            // The jar's modes are not added to a modes section the user has filled.
            assertEquals(Set.of("turbo"), merged.getConfigurationSection("reset.modes").getKeys(false));
            // Keys the user left out are filled in, with 60 here.
            assertEquals(60, merged.getInt("reset.stall-seconds"));
        }
    }
}
