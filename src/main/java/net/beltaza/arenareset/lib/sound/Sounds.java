/*
 * The sound table from the sounds: section of settings.yml. Each entry is one line, "key [volume]
 * [pitch]", read when it is played, so a reload only swaps the section. A missing or blank entry
 * plays nothing; a number that does not parse falls back to 1.
 */
package net.beltaza.arenareset.lib.sound;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * Named sounds. Example: {@code success: "entity.experience_orb.pickup 1 1.2"} plays that sound
 * at volume 1 and pitch 1.2.
 */
public final class Sounds {

    /** Swapped by reload while player threads may be playing; null means no sounds at all. */
    private volatile ConfigurationSection section;

    public Sounds(ConfigurationSection section) {
        this.section = section;
    }

    public void reload(ConfigurationSection section) {
        this.section = section;
    }

    /** Plays the sound set under {@code key} to the player, where they stand. */
    public void play(Player player, String key) {
        ConfigurationSection table = section;
        String entry = table == null ? null : table.getString(key);
        if (entry == null || entry.isBlank()) return;
        String[] parts = entry.trim().split("\\s+");
        player.playSound(player.getLocation(), parts[0], number(parts, 1), number(parts, 2));
    }

    private static float number(String[] parts, int index) {
        if (index >= parts.length) return 1f;
        try {
            return Float.parseFloat(parts[index]);
        } catch (NumberFormatException bad) {
            return 1f;
        }
    }
}
