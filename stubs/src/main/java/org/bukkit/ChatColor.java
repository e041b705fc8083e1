/*
 * Stand-in for Paper's ChatColor: only its two text helpers, which turn an alternate colour
 * character into the section sign and strip section-sign codes again.
 */
package org.bukkit;

import java.util.regex.Pattern;

/** Colour code helpers for legacy text. */
public final class ChatColor {

    /** The colour and format codes, lower and upper case. */
    private static final String CODES = "0123456789abcdefklmnorABCDEFKLMNOR";
    private static final Pattern CODE = Pattern.compile("(?i)\u00a7[0-9a-fk-or]");

    private ChatColor() {
    }

    /**
     * Replaces {@code altColorChar} followed by a code with the section sign and that code in lower
     * case. Example: ('&', "&AHi &zthere") gives "§aHi &zthere".
     */
    public static String translateAlternateColorCodes(char altColorChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altColorChar && CODES.indexOf(chars[i + 1]) >= 0) {
                chars[i] = '\u00a7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    /** Removes every §-code. Example: "§aHi §lthere" gives "Hi there"; null stays null. */
    public static String stripColor(String text) {
        return text == null ? null : CODE.matcher(text).replaceAll("");
    }
}
