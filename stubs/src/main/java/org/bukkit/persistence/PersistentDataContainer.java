/*
 * Stand-in for Paper's PersistentDataContainer: values stored under namespaced keys, each with its
 * primitive type. has() answers only for a key stored with the same primitive type.
 */
package org.bukkit.persistence;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** Plug-in data attached to an item's meta. */
public class PersistentDataContainer {

    private final Map<NamespacedKey, Object> values = new HashMap<>();

    /** Stand-in joint: an empty container, as made by ItemMeta. */
    public PersistentDataContainer() {
    }

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key, value);
    }

    /** Example: a key set as BYTE is there for BYTE; a key never set is not there. */
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    /** Copies every entry into {@code other}; with {@code replace} false, keys it has are kept. */
    public void copyTo(PersistentDataContainer other, boolean replace) {
        values.forEach(replace ? other.values::put : other.values::putIfAbsent);
    }
}
