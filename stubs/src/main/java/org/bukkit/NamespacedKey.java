/*
 * Stand-in for Paper's NamespacedKey: a "namespace:key" pair, namespaced by a plug-in (its name in
 * lower case) or by minecraft. Keys are checked against Bukkit's allowed characters.
 */
package org.bukkit;

import java.util.Locale;

import org.bukkit.plugin.Plugin;

/** An identifier such as {@code skarenareset:wand} or {@code minecraft:stone}. */
public final class NamespacedKey {

    private final String namespace;
    private final String key;

    /** @throws IllegalArgumentException when the key holds characters other than [a-z0-9/._-] */
    public NamespacedKey(Plugin plugin, String key) {
        this(plugin.getName().toLowerCase(Locale.ROOT), key);
    }

    private NamespacedKey(String namespace, String key) {
        if (key == null || !key.matches("[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid key. Must be [a-z0-9/._-]: " + key);
        }
        this.namespace = namespace;
        this.key = key;
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey o && namespace.equals(o.namespace) && key.equals(o.key);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + key.hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
