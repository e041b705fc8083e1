/* Tests Settings.read (clamps, default mode, warning order, show-as) and TimeText.format. */
package net.beltaza.arenareset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

/** What config values turn into once read. */
class SettingsTest {

    private static Settings read(String yaml) throws InvalidConfigurationException {
        YamlConfiguration config = new YamlConfiguration();
        // loadFromString throws InvalidConfigurationException on bad YAML.
        config.loadFromString(yaml);
        return Settings.read(config);
    }

    @Test
    void valuesAreClampedAndNormalised() throws InvalidConfigurationException {
        Settings low = read("""
                reset:
                  modes: {Fast: 0, slow: 300}
                  default-mode: turbo
                  parallel-chunks: 0
                  stall-seconds: 2
                announce:
                  warn-seconds: [5, 30, 0, -3, 10]
                  show-as: Title
                time: {minutes: min}
                """);
        // Mode names are lower-cased, and a speed of 0 is raised to 1.
        assertEquals(Map.of("fast", 1, "slow", 300), low.modes());
        // An unknown default-mode falls back to fast, and blocksPerTick of that unknown name gives
        // fast's 1 on the next line.
        assertEquals("fast", low.defaultMode());
        assertEquals(1, low.blocksPerTick("turbo"));
        assertEquals(1, low.parallelChunks());
        // A stall time of 2 seconds is raised to 5000 ms.
        assertEquals(5000, low.stallMillis());
        // Values of zero or below are dropped, and the rest are sorted from high to low.
        assertEquals(List.of(30, 10, 5), low.warnSeconds());
        assertEquals(Set.of("title"), low.showAs());
        // Only the minutes word is overridden; seconds keep their default "s".
        assertEquals("1min 30s", low.time().format(90));
        assertTrue(low.containers().contains(Material.CHEST));

        Settings high = read("""
                reset: {parallel-chunks: 99}
                announce: {show-as: [chat, ' ActionBar ', banner]}
                """);
        // parallel-chunks is capped at 16.
        assertEquals(16, high.parallelChunks());
        // Entries are trimmed and lower-cased, and an unknown entry such as banner is dropped.
        assertEquals(Set.of("chat", "actionbar"), high.showAs());
        // When no entry is known, chat is used.
        assertEquals(Set.of("chat"), read("announce: {show-as: banner}").showAs());
    }

    @Test
    void timeText() {
        TimeText time = new TimeText(null);
        assertEquals("never", time.format(-1));
        assertEquals("now", time.format(0));
        assertEquals("45s", time.format(45));
        assertEquals("1m 30s", time.format(90));
        assertEquals("1h 30m", time.format(5400));
        // 3661 seconds is 1h 1m 1s, yet only the two largest units are shown; 90000 seconds is 25
        // hours, shown as 1d 1h.
        assertEquals("1h 1m", time.format(3661));
        assertEquals("1d 1h", time.format(90000));
    }
}
