/*
 * Encodes a chunk's block data ids as pairs of run length and id, each a 7-bit varint with low
 * bits first, and reads them back. Writer builds the bytes; Reader streams them forward one id at
 * a time or skips a block count; Index samples run offsets so a single block can be looked up by
 * position. All three rely on the same block order, which callers must keep between writing and
 * reading. A run length of zero or less, or data that ends, marks the end of the stream.
 */
package net.beltaza.arenareset;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Tiny run-length encoding of an arena chunk.
 *
 * <p>The chunk, read x, then z, then y, is written and read as runs of varints of block data ids:
 * {@code (runLength, blockDataId)*}. On top comes a small jump table, {@link Index}, for random access.
 */
public final class Runs {

    private Runs() {
    }

    /** Appends blocks in the very same order the reader reads them; {@link #finish()} cuts the bytes. */
    public static final class Writer {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream(512);
        /**
         * current is -1 before the first id, so the first add always starts a run; length counts
         * the pending, unwritten run.
         */
        private int current = -1, length;

        public void add(int dataId) {
            // Example: adding 5, 5, 5, 2 writes the pair (3, 5) when 2 arrives and keeps (1, 2)
            // pending until finish.
            if (dataId == current) {
                length++;
            } else {
                flush();
                current = dataId;
                length = 1;
            }
        }

        private void flush() {
            // Nothing is written while no run is pending, so finish on an empty writer returns no
            // bytes.
            if (length > 0) {
                varint(out, length);
                varint(out, current);
            }
            length = 0;
        }

        public byte[] finish() {
            flush();
            // Forget the last id, so the next added block starts a new run.
            current = -1;
            // The stream is not reset, so a later finish returns everything written so far.
            return out.toByteArray();
        }
    }

    /** Walks a chunk's runs block for block, without ever materialising them into a list. */
    public static final class Reader {
        private final byte[] data;
        /**
         * pos is the byte offset of the next varint, remaining the ids left in the current run,
         * and current that run's id.
         */
        private int pos, remaining, current;

        public Reader(byte[] data) {
            // Null data reads as empty, so next returns -1 and skip fails for any positive count.
            this.data = data == null ? new byte[0] : data;
        }

        /** The next block's data id, or -1 once the data is all used up (or ends in a broken run). */
        public int next() {
            if (remaining == 0) {
                if (pos >= data.length) return -1;
                remaining = varint();
                current = varint();
                // A run length of zero or less counts as broken data and gives -1.
                if (remaining <= 0) return -1;
            }
            remaining--;
            return current;
        }

        /**
         * Walks the data past {@code blocks} blocks without visiting them. False if the data ran out
         * early.
         */
        public boolean skip(long blocks) {
            while (blocks > 0) {
                if (remaining == 0) {
                    if (pos >= data.length) return false;
                    remaining = varint();
                    current = varint();
                    if (remaining <= 0) { // broken run - stop for good
                        remaining = 0;
                        pos = data.length;
                        return false;
                    }
                }
                // Whole runs are passed in one step. Skipping 1000 blocks over runs of 600 and 700
                // takes 600 and then 400, leaving 300 of the second run for the next read.
                long take = Math.min(blocks, remaining);
                remaining -= (int) take;
                blocks -= take;
            }
            return true;
        }

        private int varint() {
            int value = 0, shift = 0, b;
            while (pos < data.length) {
                b = data[pos++] & 0xFF;
                value |= (b & 0x7F) << shift;
                if ((b & 0x80) == 0) break;
                // At most five bytes are read, with shifts 0 to 28; a varint still marked as
                // continuing stops after its fifth byte.
                if ((shift += 7) > 28) break;
            }
            return value;
        }
    }

    /**
     * A sparse jump table over one chunk's runs - read once, then look up any block without walking
     * the runs from the start.
     */
    public static final class Index {
        /**
         * One sample point every 32 runs, so after the binary search a lookup walks at most 32
         * runs.
         */
        static final int STEP = 32;
        private final byte[] data;
        /**
         * start[i] is the block index where the sampled run begins, and offset[i] is that run's
         * byte offset.
         */
        private final int[] start, offset;
        private final int points, blocks;

        /** Walks the runs once and records a point every {@link #STEP} runs. */
        public Index(byte[] data) {
            this.data = data == null ? new byte[0] : data;
            int[] s = new int[16], o = new int[16];
            int count = 0, pos = 0, runs = 0;
            long total = 0;
            while (pos < this.data.length) {
                if (runs % STEP == 0) {
                    if (count == s.length) {
                        s = Arrays.copyOf(s, count * 2);
                        o = Arrays.copyOf(o, count * 2);
                    }
                    s[count] = (int) total;
                    o[count] = pos;
                    count++;
                }
                // varintAt packs the value and the next position into one long; two calls read a
                // run's length and then step over its id.
                long packed = varintAt(this.data, pos);
                pos = (int) varintAt(this.data, (int) packed);
                int length = (int) (packed >>> 32);
                // Stops at a broken run or when the block count would overflow an int, so blocks
                // covers only runs that were read in full.
                if (length <= 0 || total + length > Integer.MAX_VALUE) break;
                total += length;
                runs++;
            }
            start = Arrays.copyOf(s, count);
            offset = Arrays.copyOf(o, count);
            points = count;
            blocks = (int) total;
        }

        public int length() {
            return blocks;
        }

        /** Rough memory footprint. */
        public long bytes() {
            // Data bytes, plus 8 bytes per point for the two int arrays, plus a fixed 64.
            return data.length + 8L * points + 64;
        }

        /** The data id of the {@code index}-th block, in the very same read order the writer used. */
        public int at(int index) {
            // An out-of-range index or an empty index gives -1, as Reader does at the end of its
            // data.
            if (index < 0 || index >= blocks || points == 0) return -1;
            int lo = 0, hi = points - 1;
            while (lo < hi) {
                // Finds the last point whose start is at or before index; rounding mid up lets lo
                // advance so the loop ends. Example: starts 0, 500, 900 and index 700 give lo = 1.
                int mid = (lo + hi + 1) >>> 1;
                if (start[mid] <= index) lo = mid; else hi = mid - 1;
            }
            int pos = offset[lo], covered = start[lo];
            while (pos < data.length) {
                long packed = varintAt(data, pos);
                long value = varintAt(data, (int) packed);
                pos = (int) value;
                int length = (int) (packed >>> 32);
                if (length <= 0) return -1;
                // Example: from covered 500, a run of 150 covers 500..649. Index 700 is not in it,
                // so covered becomes 650 and the next run is tried.
                if (index - covered < length) return (int) (value >>> 32);
                covered += length;
            }
            return -1;
        }
    }


    /** Decodes one varint at {@code pos}: the value packed in the high bits, the position behind it below. */
    static long varintAt(byte[] data, int pos) {
        int value = 0, shift = 0, b;
        while (pos < data.length) {
            b = data[pos++] & 0xFF;
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
            if ((shift += 7) > 28) break;
        }
        // The value sits in the high 32 bits and the next read position in the low 32; callers
        // take (int) of the result for the position and >>> 32 for the value.
        return ((long) value << 32) | (pos & 0xFFFFFFFFL);
    }

    static void varint(ByteArrayOutputStream out, int value) {
        // Writes 7 bits at a time, low bits first, with the high bit set on every byte but the
        // last; 300 becomes 0xAC 0x02.
        while ((value & ~0x7F) != 0) {
            out.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }
}
