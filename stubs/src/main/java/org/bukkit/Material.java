/*
 * Stand-in for Paper's Material: the few dozen real constants the plug-in and the stand-in use.
 * Each is a block, a container block (which keeps an inventory in its world) or an item; the
 * default block states of each block live in BlockData. Names are looked up the way Bukkit does.
 */
package org.bukkit;

import java.util.Locale;

/** Block and item types. */
public enum Material {
    AIR, CAVE_AIR, VOID_AIR, STONE, DIRT, COBBLESTONE, OAK_STAIRS,
    WATER, LAVA, PISTON,
    CHEST(Kind.CONTAINER), TRAPPED_CHEST(Kind.CONTAINER), BARREL(Kind.CONTAINER), HOPPER(Kind.CONTAINER),
    FURNACE(Kind.CONTAINER), DISPENSER(Kind.CONTAINER), DROPPER(Kind.CONTAINER),
    BLAST_FURNACE(Kind.CONTAINER), SMOKER(Kind.CONTAINER), BREWING_STAND(Kind.CONTAINER),
    SHULKER_BOX(Kind.CONTAINER), RED_SHULKER_BOX(Kind.CONTAINER),
    GOLDEN_AXE(Kind.ITEM), STICK(Kind.ITEM), BUCKET(Kind.ITEM),
    DIAMOND(Kind.ITEM);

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

    /** False for items that cannot be placed, such as GOLDEN_AXE or BUCKET. */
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
     * "minecraft:stone" all give STONE; "oak stairs" gives OAK_STAIRS.
     */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String plain = name.startsWith("minecraft:") ? name.substring("minecraft:".length()) : name;
        return getMaterial(plain.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_").replaceAll("\\W", ""));
    }
}
