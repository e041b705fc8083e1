/* Tests Snapshot.write and read: a saved arena comes back whole; foreign files and other versions are refused. */
package net.beltaza.arenareset;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The .skarena file format. */
class SnapshotTest {

    @Test
    void writeThenReadGivesItBack(@TempDir File dir) throws IOException {
        // The box spans the full build height and chunk columns x -2..2 and z -1..1.
        Cuboid box = new Cuboid("world", -20, -64, -5, 40, 319, 30);
        Snapshot.Builder builder = new Snapshot.Builder(box);
        // Palette ids are handed out in first-seen order, and a repeated string gets its old id
        // back.
        assertEquals(0, builder.index("minecraft:stone"));
        assertEquals(1, builder.index("minecraft:oak_stairs[facing=north]"));
        assertEquals(0, builder.index("minecraft:stone"));
        byte[] west = {3, 0, 1, 1}, east = {(byte) 0x82, 1, 1};
        builder.put(Cuboid.key(-2, -1), west, 4);
        // The block counts given to put, 4 and 130, add up to the 134 checked after reading.
        builder.put(Cuboid.key(2, 1), east, 130);
        Snapshot saved = builder.build();
        File file = new File(dir, "arenas/pvp" + Snapshot.SUFFIX);
        // The arenas folder does not exist yet, so write has to create it; this first file is then
        // replaced by the next write.
        new Snapshot.Builder(box).build().write(file);
        saved.write(file); // replaces the older file

        Snapshot read = Snapshot.read(file);
        assertEquals(box, read.box());
        assertEquals(2, read.paletteSize());
        assertEquals("minecraft:stone", read.paletteAt(0));
        assertEquals("minecraft:oak_stairs[facing=north]", read.paletteAt(1));
        assertArrayEquals(west, read.chunk(Cuboid.key(-2, -1)));
        assertArrayEquals(east, read.chunk(Cuboid.key(2, 1)));
        assertEquals(134, read.blocks());
        assertEquals(saved.savedAt(), read.savedAt());
        // No .tmp file is left next to the written file.
        assertFalse(new File(file.getParentFile(), file.getName() + ".tmp").exists());
    }

    @Test
    void foreignFileAndOtherVersionAreRefused(@TempDir File dir) throws IOException {
        // A gzip file with a magic number the reader does not accept is refused with an
        // IOException.
        File foreign = head(new File(dir, "a.skarena"), 0x504B0304, 1);
        assertThrows(IOException.class, () -> Snapshot.read(foreign));
        // The accepted magic number with version 2 is refused, and the message names the version.
        File newer = head(new File(dir, "b.skarena"), 0x534B4152, 2);
        IOException e = assertThrows(IOException.class, () -> Snapshot.read(newer));
        assertTrue(e.getMessage().contains("version 2"), e.getMessage());
    }

    /** A gzip file holding only a magic number and a version byte. */
    private static File head(File file, int magic, int version) throws IOException {
        // The header is gzip-compressed, as the reader expects, so the refusal comes from the
        // header values themselves.
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(file)))) {
            out.writeInt(magic);
            out.writeByte(version);
        }
        return file;
    }
}
