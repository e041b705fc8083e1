/*
 * Stand-in Paper server: the running server. start makes the two worlds, starts the main thread
 * ("Server thread") and enables the plug-ins found by PluginManager.loadPlugins. The main thread
 * ticks 20 times a second: first the scheduled tasks (GlobalRegionScheduler.tick), then the jobs
 * other threads handed over through sync, such as console lines. Console lines are either the
 * stand-in's words (join, tp, break, ...), which act as players would in the game,
 * or console commands. Everything printed goes through print, to stdout and to an output list
 * that tests read with output and await. Main is the console program around this; tests drive the
 * same API.
 */
package standin;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.LockSupport;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.ExplosionResult;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * The stand-in server, and its API for tests: {@link #start}, {@link #console}, {@link #ticks},
 * {@link #sync}, {@link #output}, {@link #await}, {@link #stop}.
 */
public final class StandInServer extends Server {

    private static final long TICK_NANOS = 50_000_000L;
    /** The server print records into; the latest one started. */
    private static volatile StandInServer current;

    private final Thread main;
    /** Jobs for the main thread, run after the tasks of the next tick. */
    private final Queue<Runnable> work = new ConcurrentLinkedQueue<>();
    private final List<String> output = new ArrayList<>();
    /** Guards tick; notified after every tick. */
    private final Object clock = new Object();
    private long tick;
    private volatile boolean running = true;

    private StandInServer() {
        current = this;
        Bukkit.setServer(this);
        worlds.add(new World("world"));
        worlds.add(new World("world_nether"));
        main = new Thread(this::loop, "Server thread");
        main.setDaemon(true);
    }

    /**
     * Starts a server whose plug-ins lie in {@code root}/plugins and enables them, PlaceholderAPI
     * included. Example: start(new File(".")) loads ./plugins/SKArenaReset.jar with its data
     * folder ./plugins/SKArenaReset/.
     */
    public static StandInServer start(File root) {
        StandInServer server = new StandInServer();
        server.main.start();
        server.sync(() -> {
            PluginManager manager = server.getPluginManager();
            for (Plugin plugin : manager.loadPlugins(new File(root, "plugins"))) manager.enablePlugin(plugin);
            server.getLogger().info("Done - worlds: world, world_nether; enabled: "
                    + Arrays.stream(manager.getPlugins()).filter(Plugin::isEnabled).map(Plugin::getName).toList()
                    + ". Type stop to end.");
        });
        return server;
    }

    /** Disables every plug-in (the last enabled first), then ends the main thread and the async workers. */
    public void stop() {
        if (!running) return;
        sync(() -> {
            getPluginManager().disablePlugins();
            getLogger().info("Stopped.");
        });
        running = false;
        try {
            main.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        getAsyncScheduler().shutdown();
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            getGlobalRegionScheduler().tick();
            // Jobs are FutureTasks: their failures go back to the thread waiting in sync.
            for (Runnable job; (job = work.poll()) != null; ) job.run();
            synchronized (clock) {
                tick++;
                clock.notifyAll();
            }
            next += TICK_NANOS;
            long sleep = next - System.nanoTime();
            // A tick that ran long is not made up for with a burst of short ones.
            if (sleep <= 0) next = System.nanoTime();
            else LockSupport.parkNanos(sleep);
        }
    }

    /**
     * Runs {@code job} on the main thread at the end of the next tick and waits for it; what it
     * throws is thrown here. Called on the main thread itself, it runs at once.
     */
    public void sync(Runnable job) {
        if (Thread.currentThread() == main) {
            job.run();
            return;
        }
        if (!running) throw new IllegalStateException("The server is stopped");
        FutureTask<Void> task = new FutureTask<>(job, null);
        work.add(task);
        try {
            task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException failure) throw failure;
            if (e.getCause() instanceof Error failure) throw failure;
            throw new IllegalStateException(e.getCause());
        }
    }

    /** Lets {@code count} ticks pass (not from the main thread, which is the one ticking). */
    public void ticks(long count) {
        if (Thread.currentThread() == main) throw new IllegalStateException("ticks would wait for itself");
        synchronized (clock) {
            long until = tick + count;
            while (tick < until && running) {
                try {
                    clock.wait(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Runs one console line and waits until it is done: "wait &lt;ticks&gt;" here, every other line on
     * the main thread. The line is echoed as "&gt; line" first.
     */
    public void console(String line) {
        if (line.isBlank()) return;
        print("> " + line.trim());
        String[] words = line.trim().split("\\s+");
        if (!words[0].equals("wait")) {
            sync(() -> word(line));
        } else if (words.length == 2 && words[1].matches("\\d+")) {
            ticks(Long.parseLong(words[1]));
        } else {
            print("Usage: wait <ticks>");
        }
    }

    // ---- Output -----------------------------------------------------------------------------

    /** Prints a line to stdout without colour codes (§x) and records it in the server's output. */
    public static void print(String line) {
        String plain = line.replaceAll("§.", "");
        System.out.println(plain);
        StandInServer server = current;
        if (server == null) return;
        synchronized (server.output) {
            server.output.add(plain);
            server.output.notifyAll();
        }
    }

    /** Prints the line followed by the failure's stack trace, as one entry. */
    public static void print(String line, Throwable failure) {
        StringWriter trace = new StringWriter();
        failure.printStackTrace(new PrintWriter(trace));
        print(line + System.lineSeparator() + trace.toString().stripTrailing());
    }

    /** Every line printed since this server started, oldest first (a copy). */
    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    /**
     * Waits until a line at index {@code from} or later contains {@code text}.
     * Example: int at = await("ready", 0, 10_000); then await("reset-done", at + 1, ...) finds a later one.
     *
     * @return the line's index in {@link #output()}, or -1 after {@code timeoutMillis}
     */
    public int await(String text, int from, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (output) {
            for (int i = from; ; ) {
                for (; i < output.size(); i++) {
                    if (output.get(i).contains(text)) return i;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return -1;
                try {
                    output.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
        }
    }

    /**
     * A logger printing "[tag] message" (no tag when null) through print; WARNING and SEVERE put
     * their level in front of the message. Example: "[SKArenaReset] WARNING: Arena 'pvp' ...".
     */
    public static Logger logger(String tag) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String level = record.getLevel().intValue() >= Level.WARNING.intValue() ? record.getLevel() + ": " : "";
                String line = (tag == null ? "" : "[" + tag + "] ") + level + record.getMessage();
                if (record.getThrown() == null) print(line);
                else print(line, record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    // ---- Console words ----------------------------------------------------------------------

    /** One console line on the main thread; a mistake in it is printed, never thrown. */
    private void word(String line) {
        String[] a = line.trim().split("\\s+");
        World world = getWorld("world");
        try {
            switch (a[0]) {
                case "join" -> join(a[1], a.length > 2 && a[2].equalsIgnoreCase("op"));
                case "perm" -> {
                    player(a[1]).grant(a[2]);
                    print(a[1] + " now holds " + a[2]);
                }
                case "tp" -> teleport(player(a[1]), a);
                case "as" -> dispatchCommand(player(a[1]), slashless(rest(line, 2)));
                case "click" -> {
                    Player player = player(a[1]);
                    Action action = switch (a[2]) {
                        case "left" -> Action.LEFT_CLICK_BLOCK;
                        case "right" -> Action.RIGHT_CLICK_BLOCK;
                        default -> throw new IllegalArgumentException("click left or right, not " + a[2]);
                    };
                    Block block = block(world, a, 3);
                    ItemStack held = player.getInventory().getItemInMainHand();
                    // As on a server, an empty hand comes as a null item.
                    boolean done = happens(new PlayerInteractEvent(player, action,
                            held == null || held.getType().isAir() ? null : held, block, BlockFace.UP, EquipmentSlot.HAND));
                    print("click " + player.getName() + " " + a[2] + " " + xyz(block) + (done ? "" : " (event cancelled)"));
                }
                case "break" -> {
                    Block block = block(world, a, 2);
                    boolean done = happens(new BlockBreakEvent(block, player(a[1])));
                    if (done) block.setType(Material.AIR);
                    print("break " + xyz(block) + ": " + (done ? "now air" : "cancelled"));
                }
                case "place" -> {
                    Player player = player(a[1]);
                    Block block = block(world, a, 2);
                    BlockData data = Bukkit.createBlockData(a[5]);
                    boolean done = happens(new BlockPlaceEvent(block, block.getState(), block.getRelative(BlockFace.DOWN),
                            new ItemStack(data.getMaterial()), player, true, EquipmentSlot.HAND));
                    if (done) block.setBlockData(data);
                    print("place " + xyz(block) + ": " + (done ? data.getAsString() : "cancelled"));
                }
                case "fill" -> fill(world, a);
                case "block" -> {
                    Block block = block(world, a, 1);
                    print("block " + xyz(block) + ": " + block.getBlockData().getAsString());
                }
                case "explode" -> explode(world, a);
                case "drop" -> {
                    Location at = new Location(world, Double.parseDouble(a[1]), Double.parseDouble(a[2]),
                            Double.parseDouble(a[3]));
                    world.dropItem(at, new ItemStack(Material.COBBLESTONE));
                    print("dropped cobblestone at " + where(at));
                }
                case "papi" -> print("papi: " + PlaceholderAPI.setPlaceholders(player(a[1]), rest(line, 2)));
                case "tab" -> {
                    CommandSender sender = a[1].equalsIgnoreCase("console") ? getConsoleSender() : player(a[1]);
                    // Split keeping a trailing empty word: "skarena " asks for the first argument.
                    String[] typed = slashless(rest(line, 2)).split(" ", -1);
                    PluginCommand command = getPluginCommand(typed[0]);
                    if (command == null) throw new IllegalArgumentException("no command " + typed[0]);
                    if (typed.length == 1) throw new IllegalArgumentException("end the line with a space to complete the first argument");
                    print("tab: " + command.tabComplete(sender, typed[0], Arrays.copyOfRange(typed, 1, typed.length)));
                }
                case "quit" -> {
                    Player player = player(a[1]);
                    getPluginManager().callEvent(new PlayerQuitEvent(player, player.getName() + " left the game"));
                    players.remove(player);
                    player.remove();
                    print(player.getName() + " left");
                }
                default -> dispatchCommand(getConsoleSender(), slashless(line.trim()));
            }
        } catch (RuntimeException e) {
            // A word typed with too few parts fails right here; a plug-in's failure gets its trace.
            boolean here = e.getStackTrace().length > 0 && e.getStackTrace()[0].getClassName().equals(getClass().getName());
            if (e instanceof ArrayIndexOutOfBoundsException && here) print("Could not run '" + line.trim() + "': too few words");
            else if (e instanceof IllegalArgumentException) print("Could not run '" + line.trim() + "': " + e.getMessage());
            else print("Could not run '" + line.trim() + "':", e);
        }
    }

    /** A player joins at the world's spawn; plugin.yml permissions marked "default: true" are granted. */
    private void join(String name, boolean op) {
        if (players.stream().anyMatch(online -> online.getName().equalsIgnoreCase(name))) {
            throw new IllegalArgumentException(name + " is online already");
        }
        Player player = new Player(name, getWorld("world").getSpawnLocation());
        player.setOp(op);
        for (Plugin plugin : getPluginManager().getPlugins()) {
            plugin.getDescription().permissionMap().forEach((node, body) -> {
                if (body instanceof Map<?, ?> props && Boolean.TRUE.equals(props.get("default"))) player.grant(node);
            });
        }
        players.add(player);
        print(name + " joined" + (op ? " as op" : "") + " at " + where(player.getLocation()));
    }

    /** tp &lt;player&gt; &lt;x&gt; &lt;y&gt; &lt;z&gt; [world]: a PlayerMoveEvent; the player moves to its "to" unless cancelled. */
    private void teleport(Player player, String[] a) {
        World world = a.length > 5 ? getWorld(a[5]) : player.getWorld();
        if (world == null) throw new IllegalArgumentException("no world " + a[5]);
        Location from = player.getLocation();
        PlayerMoveEvent move = new PlayerMoveEvent(player, from, new Location(world, Double.parseDouble(a[2]),
                Double.parseDouble(a[3]), Double.parseDouble(a[4]), from.getYaw(), from.getPitch()));
        if (happens(move)) {
            player.teleport(move.getTo());
            print("tp " + player.getName() + ": now at " + where(move.getTo()));
        } else {
            print("tp " + player.getName() + ": cancelled, stays at " + where(from));
        }
    }

    /** fill x1 y1 z1 x2 y2 z2 block: sets the whole box, with no events. */
    private void fill(World world, String[] a) {
        BlockData data = Bukkit.createBlockData(a[7]);
        Block one = block(world, a, 1), two = block(world, a, 4);
        long count = 0;
        for (int x = Math.min(one.getX(), two.getX()); x <= Math.max(one.getX(), two.getX()); x++) {
            for (int y = Math.min(one.getY(), two.getY()); y <= Math.max(one.getY(), two.getY()); y++) {
                for (int z = Math.min(one.getZ(), two.getZ()); z <= Math.max(one.getZ(), two.getZ()); z++) {
                    world.getBlockAt(x, y, z).setBlockData(data, false);
                    count++;
                }
            }
        }
        print("filled " + count + " block(s) with " + data.getAsString());
    }

    /**
     * explode x y z radius: an EntityExplodeEvent from an entity at the block's centre, listing
     * every non-air block within the radius; the blocks still listed after the handlers become air.
     */
    private void explode(World world, String[] a) {
        Block centre = block(world, a, 1);
        double radius = Double.parseDouble(a[4]);
        int reach = (int) Math.ceil(radius);
        List<Block> blocks = new ArrayList<>();
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    Block block = centre.getRelative(dx, dy, dz);
                    if (dx * dx + dy * dy + dz * dz <= radius * radius && !block.getType().isAir()) blocks.add(block);
                }
            }
        }
        Location at = centre.getLocation().add(0.5, 0.5, 0.5);
        Entity source = new Entity(at);
        EntityExplodeEvent event = new EntityExplodeEvent(source, at, blocks, (float) (1 / Math.max(radius, 1)),
                ExplosionResult.DESTROY);
        boolean done = happens(event);
        if (done) event.blockList().forEach(block -> block.setType(Material.AIR));
        source.remove();
        print("explode at " + xyz(centre) + ": " + (done ? event.blockList().size() + " block(s) destroyed" : "cancelled"));
    }

    /** Calls the event; true unless it is Cancellable and was cancelled. */
    private boolean happens(Event event) {
        getPluginManager().callEvent(event);
        return !(event instanceof Cancellable cancellable && cancellable.isCancelled());
    }

    private Player player(String name) {
        for (Player player : players) {
            if (player.getName().equalsIgnoreCase(name)) return player;
        }
        throw new IllegalArgumentException(name + " is not online (join " + name + " first)");
    }

    /** The block at the three numbers from a[at]. */
    private static Block block(World world, String[] a, int at) {
        return world.getBlockAt(Integer.parseInt(a[at]), Integer.parseInt(a[at + 1]), Integer.parseInt(a[at + 2]));
    }

    /**
     * The line after its first {@code words} words, as typed (a trailing space stays).
     * Example: rest("tab Alex skarena ", 2) is "skarena ".
     */
    private static String rest(String line, int words) {
        Matcher matcher = Pattern.compile("^\\s*(\\S+\\s+){" + words + "}").matcher(line);
        return matcher.find() ? line.substring(matcher.end()) : "";
    }

    private static String slashless(String command) {
        return command.startsWith("/") ? command.substring(1) : command;
    }

    private static String xyz(Block block) {
        return block.getX() + " " + block.getY() + " " + block.getZ();
    }

    private static String where(Location at) {
        return String.format(Locale.ROOT, "%s %.1f %.1f %.1f", at.getWorld().getName(), at.getX(), at.getY(), at.getZ());
    }
}
