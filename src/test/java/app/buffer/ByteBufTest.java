/*
 * Tests the bounds of ByteBuf. A buffer built from a capacity starts writing at offset 100, so a
 * capacity of 104 leaves 4 bytes of room; writes, gaps and skips that do not fit are refused.
 */
package app.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ByteBufTest {

    @Test
    public void writeRangeIsAllOrNothing() {
        ByteBuf buf = new ByteBuf(104);
        // Five bytes do not fit into 4 bytes of room, and nothing is written. The next write
        // copies the two bytes from offset 1, leaving 104 - 102 = 2.
        assertFalse(buf.writeRange(new byte[]{1, 2, 3, 4, 5}, 0, 5));
        assertEquals(0, buf.size());
        assertTrue(buf.writeRange(new byte[]{9, 1, 2}, 1, 2));
        assertEquals("1,2", buf.byteAt(0) + "," + buf.byteAt(1));
        assertEquals(2, buf.remaining());
    }

    @Test
    public void byteAtIsRelativeToStartAndBounded() {
        // Wrapped from offset 1 for 2 bytes, index 0 is the 0xFF byte, read unsigned as 255.
        // Indexes outside 0..1 give -1.
        ByteBuf buf = new ByteBuf(new byte[]{7, (byte) 0xFF, 3}, 1, 2);
        assertEquals(255, buf.byteAt(0));
        assertEquals(3, buf.byteAt(1));
        assertEquals(-1, buf.byteAt(2));
        assertEquals(-1, buf.byteAt(-1));
    }

    @Test
    public void insertGapMovesDataAndCompactMovesItBack() {
        ByteBuf buf = new ByteBuf(120);
        buf.writeBytes(new byte[]{1, 2, 3});
        assertTrue(buf.insertGap(5));
        // The 3 data bytes move right by 5, from 100..103 to 105..108; compact later moves start
        // back to 100.
        assertEquals(105, buf.start);
        assertEquals(108, buf.getEnd());
        assertEquals(1, buf.byteAt(0));
        // After the gap, remaining is 120 - 108 = 12, and a gap of exactly 12 is refused.
        assertFalse("a gap of exactly the room left is refused", buf.insertGap(buf.remaining()));
        buf.compact();
        assertEquals(100, buf.start);
        assertEquals(103, buf.getEnd());
        assertEquals(3, buf.byteAt(2));
    }

    @Test
    public void skipAdvancesOnlyTheWriterAndStopsShortOfCapacity() {
        ByteBuf buf = new ByteBuf(110);
        assertTrue(buf.skip(4));
        assertEquals(4, buf.size());
        // After the first skip the room is 110 - 104 = 6, and a skip of exactly 6 is refused, so
        // the end stays at 104.
        assertFalse(buf.skip(6));
        assertEquals(104, buf.getEnd());
    }
}
