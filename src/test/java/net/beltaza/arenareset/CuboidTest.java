/* Tests Cuboid: between, parts, chunkCount, contains and clampTo. */
package net.beltaza.arenareset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.junit.jupiter.api.Test;

/** An arena's box and its split into chunk columns. */
class CuboidTest {

    private final World world = new World("world");
    /**
     * The corners are given unsorted and with fractions.
     */
    private final Cuboid box = Cuboid.between(new Location(world, 20.5, 70, -3),
            new Location(world, -4.5, 64, 10));

    @Test
    void betweenPartsAndChunks() {
        // x -4.5 lies in block -5; the corners come sorted.
        assertEquals(new Cuboid("world", -5, 64, -3, 20, 70, 10), box);
        // x -5..20 touches chunks -1, 0, 1 and z -3..10 chunks -1, 0.
        assertEquals(6, box.chunkCount());
        List<Cuboid.Part> parts = box.parts();
        // Parts are ordered by chunk x and then by chunk z, so index 0 is (-1, -1), 3 is (0, 0)
        // and 5 is (1, 0); each part is clipped to the box.
        assertEquals(new Cuboid.Part(-1, -1, -5, 64, -3, -1, 70, -1), parts.get(0));
        assertEquals(new Cuboid.Part(0, 0, 0, 64, 0, 15, 70, 10), parts.get(3));
        assertEquals(new Cuboid.Part(1, 0, 16, 64, 0, 20, 70, 10), parts.get(5));
        long sum = 0;
        for (Cuboid.Part p : parts) {
            assertEquals(64, p.minY());
            assertEquals(70, p.maxY());
            sum += (long) (p.maxX() - p.minX() + 1) * (p.maxY() - p.minY() + 1) * (p.maxZ() - p.minZ() + 1);
        }
        // The part volumes add up to the box volume, as they do when the parts tile the box.
        assertEquals(box.volume(), sum);
    }

    @Test
    void containsAndClamp() {
        // The max corner is inclusive up to the end of its block: x 20.9 and y 70.5 lie in blocks
        // 20 and 70.
        assertTrue(box.contains(new Location(world, 20.9, 70.5, 10.9)));
        assertTrue(box.contains(new Location(world, -5, 64, -3)));
        // x -5.1 lies in block -6, outside the box.
        assertFalse(box.contains(new Location(world, -5.1, 64, -3)));
        assertFalse(box.contains(new Location(world, 0, 71, 0)));
        assertFalse(box.contains(new Location(new World("other"), 0, 65, 0)));

        // y is clamped to the world's -64..319.
        assertEquals(new Cuboid("world", 0, -64, 0, 1, 319, 1),
                new Cuboid("world", 0, -100, 0, 1, 400, 1).clampTo(world));
        // When both y bounds lie above the world, both become 319, leaving a box one layer high.
        assertEquals(new Cuboid("world", 0, 319, 0, 1, 319, 1),
                new Cuboid("world", 0, 400, 0, 1, 500, 1).clampTo(world));
    }
}
