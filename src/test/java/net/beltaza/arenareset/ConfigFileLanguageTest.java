/* Tests the language toggle: config.yml with language DE makes lang/DE/settings.yml from the English one. */
package net.beltaza.arenareset;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Its own class, since the language is cached per plug-in name for the whole JVM. */
class ConfigFileLanguageTest {

    @Test
    void germanFolderFromTheEnglishFile(@TempDir File root) throws IOException {
        File toggle = Stand.data(root, "config.yml");
        toggle.getParentFile().mkdirs();
        Files.writeString(toggle.toPath(), "language: DE\n");
        try (Stand stand = Stand.start(root)) {
            stand.run("skarena list").await("No arenas saved yet.");
            byte[] english;
            try (var in = ConfigFileLanguageTest.class.getResourceAsStream("/lang/EN/settings.yml")) {
                english = in.readAllBytes();
            }
            assertArrayEquals(english, Files.readAllBytes(stand.data("lang/DE/settings.yml").toPath()));
            assertFalse(stand.data("lang/EN").exists());
        }
    }
}
