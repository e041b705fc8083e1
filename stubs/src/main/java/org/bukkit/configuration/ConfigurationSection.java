/*
 * Stand-in for Bukkit's ConfigurationSection: the read/write view of one level of a configuration
 * tree. Paths are keys joined by '.', so "reset.modes.fast" names the key fast in the section modes
 * inside reset. MemorySection is the only implementation; YamlConfiguration is its root.
 */
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** One section of a configuration: values, child sections and the comments above each key. */
public interface ConfigurationSection {

    /** The full path from the root, e.g. {@code arenas.spawn}; "" for the root. */
    String getCurrentPath();

    /** The keys in insertion order; with {@code deep}, nested keys follow their section as dotted paths. */
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    Object get(String path);

    Object get(String path, Object def);

    /** Stores {@code value}; null removes the key and its comments, a Map becomes a section. */
    void set(String path, Object value);

    /** A fresh empty section at {@code path}, replacing what was there; parents are created. */
    ConfigurationSection createSection(String path);

    /** Strings, numbers and booleans as text; anything else (or nothing) gives null. */
    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    boolean isList(String path);

    /** The list at {@code path}, or null. */
    List<?> getList(String path);

    /** The scalar entries as text; never null. */
    List<String> getStringList(String path);

    /** The number entries as ints; never null. */
    List<Integer> getIntegerList(String path);

    boolean isConfigurationSection(String path);

    /** The section at {@code path}, or null when there is none or it holds a plain value. */
    ConfigurationSection getConfigurationSection(String path);

    /** The block comment lines above the key, without '#'; null entries are blank lines. Never null. */
    List<String> getComments(String path);

    /** Replaces the comment lines above an existing key; null or empty removes them. */
    void setComments(String path, List<String> comments);
}
