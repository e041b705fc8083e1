/* Tests Runs: the writer/reader round trip, skip, Index lookups and how broken data ends a stream. */
package net.beltaza.arenareset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The run-length stream every saved chunk is kept in. */
class RunsTest {

    /** Three Index steps of runs; every fifth run is over 127 long, and ids go past 127 too. */
    private static List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        for (int run = 0; run < 3 * Runs.Index.STEP + 5; run++) {
            int length = run % 5 == 0 ? 130 + run : 1 + run % 3;
            for (int i = 0; i < length; i++) ids.add(run % 2 == 0 ? run * 100 : run);
        }
        return ids;
    }

    private static byte[] write(List<Integer> ids) {
        Runs.Writer writer = new Runs.Writer();
        ids.forEach(writer::add);
        return writer.finish();
    }

    @Test
    void roundTripSkipAndIndex() {
        List<Integer> ids = ids();
        byte[] data = write(ids);
        Runs.Reader reader = new Runs.Reader(data);
        for (int id : ids) assertEquals(id, reader.next());
        assertEquals(-1, reader.next());

        Runs.Index index = new Runs.Index(data);
        assertEquals(ids.size(), index.length());
        for (int i = 0; i < ids.size(); i++) assertEquals(ids.get(i), index.at(i), "block " + i);
        assertEquals(-1, index.at(-1));
        assertEquals(-1, index.at(ids.size()));

        // 500 blocks end inside a later run; the next read goes on from there.
        reader = new Runs.Reader(data);
        assertTrue(reader.skip(500));
        assertEquals(ids.get(500), reader.next());
        assertTrue(reader.skip(ids.size() - 501));
        assertEquals(-1, reader.next());
        assertFalse(new Runs.Reader(data).skip(ids.size() + 1L));
    }

    @Test
    void zeroRunLengthEndsTheStream() {
        // (3 x 5), a broken run (0 x 7), then (2 x 9) that skip and Index never reach.
        byte[] data = {3, 5, 0, 7, 2, 9};
        Runs.Reader reader = new Runs.Reader(data);
        for (int i = 0; i < 3; i++) assertEquals(5, reader.next());
        assertEquals(-1, reader.next());
        Runs.Reader skipper = new Runs.Reader(data);
        assertFalse(skipper.skip(4));
        assertEquals(-1, skipper.next());
        Runs.Index index = new Runs.Index(data);
        assertEquals(3, index.length());
        assertEquals(5, index.at(2));
        assertEquals(-1, index.at(3));
    }
}
