/*
 * Text helpers for every reply: apply fills %name% placeholders from a map, chat turns & colour
 * codes into the server's colours, actionBar shows a line above the hotbar. The usual order is
 * chat(apply(template, vars)), so a value filled in may itself carry & codes.
 */
package net.beltaza.arenareset.lib.text;

import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/** Placeholders, colours and the action bar. */
public final class Text {

    private Text() {
    }

    /**
     * Fills each {@code %name%} that {@code vars} knows; any other stays as written. A null
     * template gives "". Example: "%arena% in 100% %x%" with arena=pvp gives "pvp in 100% %x%".
     */
    public static String apply(String template, Map<String, String> vars) {
        if (template == null) return "";
        StringBuilder out = new StringBuilder(template.length());
        int from = 0;
        while (true) {
            int open = template.indexOf('%', from);
            int close = open < 0 ? -1 : template.indexOf('%', open + 1);
            if (close < 0) break;
            String value = vars.get(template.substring(open + 1, close));
            if (value == null) {
                // Not a known name: keep the text and let the closing % start the next try, so
                // in "100% %arena%" the second and third % still pair up.
                out.append(template, from, close);
                from = close;
                continue;
            }
            out.append(template, from, open).append(value);
            from = close + 1;
        }
        return out.append(template, from, template.length()).toString();
    }

    /** Example: "&aDone" becomes "§aDone". */
    public static String chat(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    public static void actionBar(Player player, String text) {
        player.sendActionBar(text);
    }
}
