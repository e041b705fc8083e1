/*
 * Stand-in for Paper's World: an in-memory world. Blocks sit in a sparse map keyed by packed
 * position (absent = air), container blocks keep one inventory per position until the block turns
 * into another type, and entities list themselves here through track(). Every chunk counts as
 * loaded; plug-in chunk tickets are only recorded, so a test can see which are still held.
 */
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

/** One world of the stand-in server, from y -64 up to (not including) 320. */
public class World {

    private final String name;
    private final UUID id;
    /** Non-air blocks by {@link #pack} position. */
    private final Map<Long, BlockData> blocks = new ConcurrentHashMap<>();
    /** The inventories of container blocks, created when their state is first asked for. */
    private final Map<Long, Inventory> containers = new ConcurrentHashMap<>();
    private final Set<Entity> entities = ConcurrentHashMap.newKeySet();
    /** Plug-ins holding a ticket, by {@link #chunkKey}. */
    private final Map<Long, Set<Plugin>> tickets = new ConcurrentHashMap<>();

    public World(String name) {
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return id;
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, 64, 0.5);
    }

    // ---- Blocks ----------------------------------------------------------------------------

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    /** Outside the build height every block reads as VOID_AIR, as on a real server. */
    public Material getType(int x, int y, int z) {
        if (y < getMinHeight() || y >= getMaxHeight()) return Material.VOID_AIR;
        BlockData data = blocks.get(pack(x, y, z));
        return data == null ? Material.AIR : data.getMaterial();
    }

    /** A copy, so changing it does not change the world. */
    public BlockData getBlockData(int x, int y, int z) {
        BlockData data = y < getMinHeight() || y >= getMaxHeight() ? null : blocks.get(pack(x, y, z));
        return data == null ? BlockData.of(getType(x, y, z)) : data.clone();
    }

    public void setType(int x, int y, int z, Material material) {
        setBlockData(x, y, z, BlockData.of(material));
    }

    /**
     * Places a copy of {@code data}; outside the build height nothing happens. A container keeps its
     * inventory only while the material stays the same. Example: a chest turned to another facing
     * keeps its items, a chest replaced by stone (or by a barrel) loses them.
     */
    public void setBlockData(int x, int y, int z, BlockData data) {
        if (y < getMinHeight() || y >= getMaxHeight()) return;
        long key = pack(x, y, z);
        BlockData old = data.getMaterial() == Material.AIR ? blocks.remove(key) : blocks.put(key, data.clone());
        if (old == null || old.getMaterial() != data.getMaterial()) containers.remove(key);
    }

    /** A snapshot of the block; for a container block a {@link Container} with its live inventory. */
    public BlockState getBlockState(int x, int y, int z) {
        Block block = getBlockAt(x, y, z);
        BlockData data = getBlockData(x, y, z);
        if (!data.getMaterial().container()) return new BlockState(block);
        return new Container(block, containers.computeIfAbsent(pack(x, y, z), key -> new Inventory(27)));
    }

    /** Packs a position into one long as Minecraft does: 26 bits x, 26 bits z, 12 bits y. */
    private static long pack(int x, int y, int z) {
        return ((x & 0x3FFFFFFL) << 38) | ((z & 0x3FFFFFFL) << 12) | (y & 0xFFFL);
    }

    // ---- Chunks ----------------------------------------------------------------------------

    public Chunk getChunkAt(int x, int z) {
        return new Chunk(this, x, z);
    }

    /** Every chunk of the stand-in is loaded. */
    public boolean isChunkLoaded(int x, int z) {
        return true;
    }

    public boolean loadChunk(int x, int z, boolean generate) {
        return true;
    }

    /**
     * @return false when the plug-in already held this ticket
     * @throws IllegalStateException when the plug-in is disabled, as on Paper
     */
    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException("plugin is not enabled");
        return tickets.computeIfAbsent(chunkKey(x, z), key -> ConcurrentHashMap.newKeySet()).add(plugin);
    }

    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        Set<Plugin> holders = tickets.get(chunkKey(x, z));
        return holders != null && holders.remove(plugin);
    }

    public void removePluginChunkTickets(Plugin plugin) {
        for (Set<Plugin> holders : tickets.values()) holders.remove(plugin);
    }

    /** The chunks each plug-in holds a ticket for; plug-ins without any are left out. */
    public Map<Plugin, Collection<Chunk>> getPluginChunkTickets() {
        Map<Plugin, Collection<Chunk>> out = new HashMap<>();
        tickets.forEach((key, holders) -> {
            for (Plugin plugin : holders) {
                out.computeIfAbsent(plugin, p -> new ArrayList<>())
                        .add(getChunkAt((int) (long) key, (int) (key >> 32)));
            }
        });
        return out;
    }

    private static long chunkKey(int x, int z) {
        return (x & 0xFFFFFFFFL) | ((long) z << 32);
    }

    // ---- Entities --------------------------------------------------------------------------

    /** Every entity in this world, players included. */
    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    /** Lays an item exactly at {@code location} (no random offset). */
    public Item dropItem(Location location, ItemStack item) {
        return new Item(new Location(this, location.getX(), location.getY(), location.getZ()));
    }

    /** Stand-in joint for Entity: lists the entity in this world ({@code here} true) or drops it. */
    public void track(Entity entity, boolean here) {
        if (here) entities.add(entity);
        else entities.remove(entity);
    }
}
