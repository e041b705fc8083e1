/*
 * Builds an item from a config section (the wand: section of settings.yml): material picks the
 * item, name and lore are filled from vars with Text.apply and coloured with Text.chat. A section
 * that is missing gives null; one whose material is missing or unknown is logged and gives null,
 * so the caller can fall back to an item of its own.
 */
package net.beltaza.arenareset.lib.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.beltaza.arenareset.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Items described in YAML. Example:
 * <pre>
 * wand:
 *   material: golden_axe
 *   name: "&amp;6Arena wand"
 *   lore: ["&amp;7Left click: corner 1"]
 * </pre>
 */
public final class Items {

    private Items() {
    }

    public static ItemStack read(ConfigurationSection section, Logger logger, Map<String, String> vars) {
        if (section == null) return null;
        String type = section.getString("material");
        Material material = type == null ? null : Material.matchMaterial(type);
        if (material == null) {
            logger.warning("'" + section.getCurrentPath() + "' names no known material ('" + type + "').");
            return null;
        }
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // Air has no meta, so it cannot carry a name or lore.
        if (meta == null) return item;
        String display = section.getString("name");
        if (display != null) meta.setDisplayName(Text.chat(Text.apply(display, vars)));
        List<String> lore = new ArrayList<>();
        for (String line : section.getStringList("lore")) lore.add(Text.chat(Text.apply(line, vars)));
        if (!lore.isEmpty()) meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }
}
