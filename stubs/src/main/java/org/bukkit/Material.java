/*
 * Stand-in for Paper's Material: the few dozen real constants the plug-in and the stand-in use.
 * Each is a block, a container block (which keeps an inventory in its world) or an item; the
 * default block states of each block live in BlockData. Names are looked up the way Bukkit does.
 */
package org.bukkit;

import java.util.Locale;

/** Block and item types. */
public enum Material {
    AIR, CAVE_AIR, VOID_AIR, STONE, DIRT, GRASS_BLOCK, COBBLESTONE, OAK_PLANKS, OAK_LOG, OAK_STAIRS,
    OAK_LEAVES, GLASS, SAND, GRAVEL, WATER, LAVA, TNT, SPONGE, WET_SPONGE, PISTON, STICKY_PISTON,
    GOLD_BLOCK, BEDROCK, WHITE_WOOL, RED_WOOL, FIRE,
    CHEST(Kind.CONTAINER), TRAPPED_CHEST(Kind.CONTAINER), BARREL(Kind.CONTAINER), HOPPER(Kind.CONTAINER),
    FURNACE(Kind.CONTAINER), DISPENSER(Kind.CONTAINER), DROPPER(Kind.CONTAINER),
    BLAST_FURNACE(Kind.CONTAINER), SMOKER(Kind.CONTAINER), BREWING_STAND(Kind.CONTAINER),
    SHULKER_BOX(Kind.CONTAINER), RED_SHULKER_BOX(Kind.CONTAINER),
    GOLDEN_AXE(Kind.ITEM), STICK(Kind.ITEM), BUCKET(Kind.ITEM), WATER_BUCKET(Kind.ITEM),
    LAVA_BUCKET(Kind.ITEM), DIAMOND(Kind.ITEM);

    private enum Kind { BLOCK, CONTAINER, ITEM }

    private final Kind kind;

    Material() {
        this(Kind.BLOCK);
    }

    Material(Kind kind) {
        this.kind = kind;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR || this == VOID_AIR;
    }

    /** False for items that cannot be placed, such as GOLDEN_AXE or WATER_BUCKET. */
    public boolean isBlock() {
        return kind != Kind.ITEM;
    }

    /** Whether a block of this type holds an inventory (World keeps one per such block). */
    boolean container() {
        return kind == Kind.CONTAINER;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    /** The constant with exactly this name, or null. Example: "STONE" gives STONE, "stone" null. */
    public static Material getMaterial(String name) {
        try {
            return valueOf(name);
        } catch (IllegalArgumentException | NullPointerException unknown) {
            return null;
        }
    }

    /**
     * The constant for a loosely written name, or null. Example: "stone", "STONE" and
     * "minecraft:stone" all give STONE; "red wool" gives RED_WOOL.
     */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String plain = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        return getMaterial(plain.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", ""));
    }
}
