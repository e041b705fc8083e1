/*
 * Stand-in for Bukkit's MemorySection: the in-memory configuration tree. Each section keeps its
 * direct keys in an insertion-ordered map (values, lists or child sections) and the comment lines
 * above each key in a second map. A dotted path is walked section by section (owner) and ends in
 * the last key. YamlConfiguration extends this class as the root and fills or dumps it through
 * the public members only.
 */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section of a configuration held in memory; the root has no parent and the name "". */
public class MemorySection implements ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();
    /** Comment lines per direct key; a null line stands for a blank line. */
    private final Map<String, List<String>> comments = new HashMap<>();
    private final MemorySection parent;
    private final String name;

    /** The root section. */
    protected MemorySection() {
        this(null, "");
    }

    protected MemorySection(MemorySection parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    @Override
    public String getCurrentPath() {
        return parent == null || parent.parent == null ? name : parent.getCurrentPath() + "." + name;
    }

    /** Drops every key and comment; used before a configuration is loaded again. */
    protected void clear() {
        map.clear();
        comments.clear();
    }

    /**
     * The section holding the last key of {@code path}, or null when a part is missing. With
     * {@code create}, missing parts (and plain values in the way) become sections.
     * Example: owner("a.b.c", true) on an empty root makes a and a.b and returns a.b.
     */
    private MemorySection owner(String path, boolean create) {
        MemorySection section = this;
        int start = 0;
        for (int dot; (dot = path.indexOf('.', start)) >= 0; start = dot + 1) {
            String key = path.substring(start, dot);
            Object next = section.map.get(key);
            if (!(next instanceof MemorySection)) {
                if (!create) return null;
                next = section.child(key);
            }
            section = (MemorySection) next;
        }
        return section;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    /** A new empty child under {@code key}; comments on the key are kept. */
    private MemorySection child(String key) {
        MemorySection made = new MemorySection(this, key);
        map.put(key, made);
        return made;
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        collect("", deep, keys);
        return keys;
    }

    private void collect(String prefix, boolean deep, Set<String> keys) {
        // Example: {a: {b: 1}, c: 2} deep gives a, a.b, c.
        map.forEach((key, value) -> {
            keys.add(prefix + key);
            if (deep && value instanceof MemorySection section) section.collect(prefix + key + ".", true, keys);
        });
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, null);
    }

    @Override
    public Object get(String path, Object def) {
        MemorySection section = owner(path, false);
        Object value = section == null ? null : section.map.get(last(path));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        MemorySection section = owner(path, value != null);
        if (section == null) return;
        String key = last(path);
        if (value == null) {
            section.map.remove(key);
            section.comments.remove(key);
        } else if (value instanceof Map<?, ?> || value instanceof MemorySection) {
            // Copied entry by entry, so nested maps become sections too and the source stays apart.
            Map<?, ?> entries = value instanceof MemorySection other ? new LinkedHashMap<>(other.map) : (Map<?, ?>) value;
            MemorySection made = section.child(key);
            entries.forEach((k, v) -> made.set(String.valueOf(k), v));
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public ConfigurationSection createSection(String path) {
        return owner(path, true).child(last(path));
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character ? value.toString() : def;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) {
                // Sections, maps and nulls in the list are skipped, as Bukkit does.
                if (item instanceof String || item instanceof Number || item instanceof Boolean
                        || item instanceof Character) out.add(item.toString());
            }
        }
        return out;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object item : list) if (item instanceof Number n) out.add(n.intValue());
        }
        return out;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    @Override
    public List<String> getComments(String path) {
        MemorySection section = owner(path, false);
        List<String> lines = section == null ? null : section.comments.get(last(path));
        // Not List.copyOf: that refuses the null entries that mark blank lines.
        return lines == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(lines));
    }

    @Override
    public void setComments(String path, List<String> lines) {
        MemorySection section = owner(path, false);
        String key = last(path);
        if (section == null || !section.map.containsKey(key)) return;
        if (lines == null || lines.isEmpty()) section.comments.remove(key);
        else section.comments.put(key, new ArrayList<>(lines));
    }
}
