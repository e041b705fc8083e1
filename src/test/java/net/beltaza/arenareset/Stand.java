/*
 * Test helper: starts the stand-in server in a temporary folder with the plug-in's jar in
 * plugins/, as a server owner would install it. The jar is packed from the compiled classes and
 * resources; the server's class loader finds the same classes first, so a test can cast the loaded
 * plug-in to ArenaResetPlugin and reach its manager. Console lines go through the stand-in's
 * console, and every check reads the lines printed since the last mark.
 */
package net.beltaza.arenareset;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.bukkit.Bukkit;

import standin.StandInServer;

/** One running stand-in server with the plug-in in it. */
final class Stand implements AutoCloseable {

    /** How long a check waits for a line: ticks and async work, never forever. */
    static final long WAIT_MILLIS = 15_000;

    final File root;
    final StandInServer server;
    private int mark;

    private Stand(File root) {
        this.root = root;
        this.server = StandInServer.start(root);
    }

    /**
     * Packs the plug-in into {@code root}/plugins and starts the server there. Files a test wants
     * in the data folder before the first start are written with {@link #data} beforehand.
     */
    static Stand start(File root) {
        File jar = new File(root, "plugins/SKArenaReset.jar");
        jar.getParentFile().mkdirs();
        try {
            Path classes = Path.of(ArenaResetPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
                 Stream<Path> files = Files.walk(classes)) {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                    Files.copy(file, out);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return new Stand(root);
    }

    /** A file in the plug-in's data folder, e.g. data("arenas.yml"). */
    static File data(File root, String path) {
        return new File(root, "plugins/SKArenaReset/" + path);
    }

    File data(String path) {
        return data(root, path);
    }

    ArenaResetPlugin plugin() {
        return (ArenaResetPlugin) Bukkit.getPluginManager().getPlugin("SKArenaReset");
    }

    /** Runs console lines one after the other; later checks see only what they print. */
    Stand run(String... lines) {
        mark = server.output().size();
        for (String line : lines) server.console(line);
        return this;
    }

    /** Waits for a line containing {@code text} since the last run, and fails without one. */
    int await(String text) {
        int at = server.await(text, mark, WAIT_MILLIS);
        assertTrue(at >= 0, () -> "no line with '" + text + "' in " + since());
        return at;
    }

    /** Whether a line since the last run contains {@code text}, without waiting. */
    boolean saw(String text) {
        return since().stream().anyMatch(line -> line.contains(text));
    }

    /** The lines printed since the last run, from one copy of the output. */
    private List<String> since() {
        List<String> out = server.output();
        return out.subList(Math.min(mark, out.size()), out.size());
    }

    /**
     * An arena of stone from (0, 64, 0) to (20, 66, 20) saved as {@code name} by the op Builder,
     * who then stands outside it. Spans four chunks.
     */
    Stand arena(String name) {
        run("join Builder op", "fill 0 64 0 20 66 20 stone",
                "tp Builder 0 64 0", "as Builder skarena pos1",
                "tp Builder 20 66 20", "as Builder skarena pos2",
                "tp Builder 40 64 40", "as Builder skarena save " + name);
        await("Saved " + name);
        return this;
    }

    @Override
    public void close() {
        server.stop();
    }
}
