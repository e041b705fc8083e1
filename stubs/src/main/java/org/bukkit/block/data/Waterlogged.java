/*
 * Stand-in for Paper's Waterlogged: block data that has a waterlogged state (stairs, chests,
 * leaves, ...). BlockData.of makes one whenever that state is present.
 */
package org.bukkit.block.data;

import java.util.TreeMap;

import org.bukkit.Material;

/** Block data that can hold water. */
public class Waterlogged extends BlockData {

    Waterlogged(Material material, TreeMap<String, String> states) {
        super(material, states);
    }

    public boolean isWaterlogged() {
        return Boolean.parseBoolean(states.get("waterlogged"));
    }
}
