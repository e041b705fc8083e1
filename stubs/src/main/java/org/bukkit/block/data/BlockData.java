/*
 * Stand-in for Paper's BlockData: a block material with its block states. of(...) starts from the
 * vanilla default states of the material (the table below) and lays the states written in the
 * string over them, refusing unknown materials, items and state names as Paper does. Data that has
 * a waterlogged state is made a Waterlogged. getAsString() is the canonical form with the states
 * sorted by name; equality follows it.
 */
package org.bukkit.block.data;

import java.util.EnumMap;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Material;

/** The full state of a block; copied when handed in or out of the world. */
public class BlockData implements Cloneable {

    /** The vanilla default states of the materials that have any. */
    private static final Map<Material, String> DEFAULTS = new EnumMap<>(Material.class);

    static {
        defaults("facing=north,half=bottom,shape=straight,waterlogged=false", Material.OAK_STAIRS);
        defaults("level=0", Material.WATER, Material.LAVA);
        defaults("extended=false,facing=north", Material.PISTON);
        defaults("facing=north,type=single,waterlogged=false", Material.CHEST, Material.TRAPPED_CHEST);
        defaults("facing=north,open=false", Material.BARREL);
        defaults("enabled=true,facing=down", Material.HOPPER);
        defaults("facing=north,lit=false", Material.FURNACE, Material.BLAST_FURNACE, Material.SMOKER);
        defaults("facing=north,triggered=false", Material.DISPENSER, Material.DROPPER);
        defaults("has_bottle_0=false,has_bottle_1=false,has_bottle_2=false", Material.BREWING_STAND);
        defaults("facing=up", Material.SHULKER_BOX, Material.RED_SHULKER_BOX);
    }

    private static void defaults(String states, Material... materials) {
        for (Material material : materials) DEFAULTS.put(material, states);
    }

    private final Material material;
    /** State name to value, sorted by name. */
    final TreeMap<String, String> states;

    BlockData(Material material, TreeMap<String, String> states) {
        this.material = material;
        this.states = states;
    }

    /** Stand-in joint for Bukkit.createBlockData(Material): the material's default data. */
    public static BlockData of(Material material) {
        if (!material.isBlock()) throw new IllegalArgumentException(material + " is not a block");
        TreeMap<String, String> states = new TreeMap<>();
        String defaults = DEFAULTS.get(material);
        if (defaults != null) put(states, defaults, "");
        return make(material, states);
    }

    /**
     * Stand-in joint for Bukkit.createBlockData(String). Example: "oak_stairs[facing=east]" gives
     * minecraft:oak_stairs[facing=east,half=bottom,shape=straight,waterlogged=false].
     *
     * @throws IllegalArgumentException for an unknown material, an item, or an unknown state
     */
    public static BlockData of(String text) {
        int open = text.indexOf('[');
        Material material = Material.matchMaterial(open < 0 ? text : text.substring(0, open));
        if (material == null || !material.isBlock() || open >= 0 && !text.endsWith("]")) {
            throw new IllegalArgumentException("Could not parse data: " + text);
        }
        BlockData data = of(material);
        if (open >= 0) put(data.states, text.substring(open + 1, text.length() - 1), text);
        return data;
    }

    /**
     * Puts "a=1,b=2" into {@code states}. With {@code text} set (parsing user input) only names
     * already there are accepted, and {@code text} is named in the error.
     */
    private static void put(TreeMap<String, String> states, String pairs, String text) {
        for (String pair : pairs.split(",")) {
            if (pair.isBlank()) continue; // "stone[]" has no states
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair.trim() : pair.substring(0, eq).trim();
            if (eq < 0 || eq == pair.length() - 1 || !text.isEmpty() && !states.containsKey(name)) {
                throw new IllegalArgumentException("Could not parse data: " + text + " (state " + pair + ")");
            }
            states.put(name, pair.substring(eq + 1).trim());
        }
    }

    private static BlockData make(Material material, TreeMap<String, String> states) {
        return states.containsKey("waterlogged") ? new Waterlogged(material, states) : new BlockData(material, states);
    }

    public Material getMaterial() {
        return material;
    }

    /** Example: minecraft:chest[facing=north,type=single,waterlogged=false], or minecraft:stone. */
    public String getAsString() {
        StringBuilder out = new StringBuilder(material.getKey().toString());
        if (!states.isEmpty()) {
            out.append('[');
            states.forEach((name, value) -> out.append(name).append('=').append(value).append(','));
            out.setCharAt(out.length() - 1, ']');
        }
        return out.toString();
    }

    @Override
    public BlockData clone() {
        return make(material, new TreeMap<>(states));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockData o && material == o.material && states.equals(o.states);
    }
}
