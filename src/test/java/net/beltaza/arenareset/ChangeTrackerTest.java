/* Tests ChangeTracker: the y-ranges and volume a tracked reset walks, and the state rules. */
package net.beltaza.arenareset;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.block.BlockBurnEvent;
import org.junit.jupiter.api.Test;

/** Which sections a tracked reset compares, and when the tracker knows them. */
class ChangeTrackerTest {

    /** A section key as the tracker packs it: x, z, y section. */
    private static long section(int sx, int sy, int sz) {
        // sx sits from bit 38 up, sz is masked to 22 bits at bit 16, and sy fills the low 16 bits;
        // section(1, 4, 2) is 1<<38 | 2<<16 | 4.
        return (long) sx << 38 | (long) (sz & 0x3FFFFF) << 16 | (sy & 0xFFFF);
    }

    @Test
    void rangesMergeTheSectionsInsideTheBoxPerChunk() {
        // x -5..20 covers chunk columns -1..1 and z 3..40 covers 0..2; y is 10..70.
        Cuboid box = new Cuboid("world", -5, 10, 3, 20, 70, 40);
        // Four keys lie outside the box: chunk x 2, section y 5 (80..95), section y -1, and chunk
        // z -1. Adjacent sections 0 and 1 of chunk (0, 0) merge into 10..31, clipped at the box
        // bottom.
        Map<Long, int[]> only = ChangeTracker.ranges(box, Set.of(
                section(0, 0, 0), section(0, 1, 0), section(0, 3, 0), section(1, 4, 2), section(-1, 2, 1),
                section(2, 1, 0), section(0, 5, 0), section(0, -1, 0), section(0, 1, -1)));
        assertEquals(3, only.size());
        assertArrayEquals(new int[] {10, 31, 48, 63}, only.get(Cuboid.key(0, 0)));
        // Section 4 spans y 64..79 and is cut at the box top of 70.
        assertArrayEquals(new int[] {64, 70}, only.get(Cuboid.key(1, 2)));
        assertArrayEquals(new int[] {32, 47}, only.get(Cuboid.key(-1, 1)));
        // 16x13 blocks over 38 layers, 5x9 over 7, 5x16 over 16.
        assertEquals(7904 + 315 + 1280, ChangeTracker.volume(box, only));
    }

    @Test
    void knownOnlyBetweenSaveOrResetAndFailure() {
        World world = new World("world");
        Cuboid box = new Cuboid("world", 0, 60, 0, 20, 70, 20);
        Arena tracked = new Arena("a", box, "normal");
        tracked.trackChanges(true);
        // Arena a tracks changes and arena b does not.
        ChangeTracker tracker = new ChangeTracker(null);
        tracker.sync(List.of(tracked, new Arena("b", box, "normal")));
        Runnable burn = () -> {
            // 5 65 5 and 6 66 6 both fall in section (0, 4, 0), 17 65 5 in section (1, 4, 0), and
            // x 30 lies outside the box; the burn in the other world on the next line is not
            // counted.
            for (int[] at : new int[][] {{5, 65, 5}, {6, 66, 6}, {17, 65, 5}, {30, 65, 5}}) {
                tracker.onBurn(new BlockBurnEvent(new Block(world, at[0], at[1], at[2]), null));
            }
            tracker.onBurn(new BlockBurnEvent(new Block(new World("other"), 5, 65, 5), null));
        };

        assertEquals(-1, tracker.pending("a"));
        burn.run(); // marks do not make an unknown state known
        assertEquals(-1, tracker.pending("a"));
        // captured makes a's state known; b does not track changes, so it stays at -1.
        tracker.captured("a");
        tracker.captured("b");
        assertEquals(-1, tracker.pending("b"));
        burn.run();
        // begin hands over the marked sections and clears them, so pending drops to 0.
        assertEquals(Set.of(section(0, 4, 0), section(1, 4, 0)), tracker.begin("a", false, box));
        assertEquals(0, tracker.pending("a"));
        burn.run();
        // With the second argument true, begin returns null and pending stays 0.
        assertNull(tracker.begin("a", true, box));
        assertEquals(0, tracker.pending("a"));
        // A box that differs from the one synced, here by a top of 71 instead of 70, gives null.
        assertNull(tracker.begin("a", false, new Cuboid("world", 0, 60, 0, 20, 71, 20)));
        assertNull(tracker.begin("b", false, box));

        tracker.failed("a");
        assertEquals(-1, tracker.pending("a"));
        assertNull(tracker.begin("a", false, box)); // unknown: compare everything, known from now on
        assertEquals(0, tracker.pending("a"));
        // Syncing a changed box makes the state unknown again.
        tracked.box(new Cuboid("world", 0, 60, 0, 20, 80, 20));
        tracker.sync(List.of(tracked));
        assertEquals(-1, tracker.pending("a"));
    }
}
