/*
 * Tests Base64Codec with a non-standard alphabet, the reversed standard one, and the big-endian
 * readers of RandomUtil. It also covers the -1 and null results these give for input that does not
 * fit.
 */
package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class CodecTest {
    /**
     * Reversing the 64-symbol alphabet gives each 6-bit value n the symbol the standard alphabet
     * uses for 63 - n, so output round-trips only through a codec built on the same alphabet.
     */
    private static final String REVERSED =
            new StringBuilder("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/").reverse().toString();

    private static ByteBuf wrap(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return new ByteBuf(bytes, 0, bytes.length);
    }

    @Test
    public void roundTripWithACustomAlphabetAndPadding() {
        Base64Codec codec = new Base64Codec(REVERSED);
        ByteBuf encoded = new ByteBuf(200);
        // Four input bytes make one full 3-byte group plus one byte left over. That byte gives 2
        // symbols plus "==", so the output is 4 + 4 = 8 bytes.
        assertEquals(8, codec.encode(wrap("Mana"), 0, 4, encoded));
        // "Man" is 19, 22, 5, 46 and "a" is 24, 16 in the standard positions; reversed, 63 - n.
        String expected = "" + REVERSED.charAt(19) + REVERSED.charAt(22) + REVERSED.charAt(5) + REVERSED.charAt(46)
                + REVERSED.charAt(24) + REVERSED.charAt(16) + "==";
        assertEquals(expected, encoded.toString());

        ByteBuf decoded = new ByteBuf(200);
        // Decoding returns the 4 data bytes; the two padding symbols add none.
        assertEquals(4, codec.decode(wrap(expected), 0, expected.length(), decoded));
        assertEquals("Mana", decoded.toString());
    }

    @Test
    public void decodeOfAnExactlySizedBufferWithoutPadding() {
        Base64Codec codec = new Base64Codec(REVERSED);
        ByteBuf encoded = new ByteBuf(200);
        codec.encode(wrap("Man"), 0, 3, encoded);
        ByteBuf decoded = new ByteBuf(200);
        // Three bytes encode to exactly 4 symbols with no padding. Decoding all 4 gives the 3
        // bytes back, so a final full group needs no trailing "=".
        assertEquals(3, codec.decode(wrap(encoded.toString()), 0, 4, decoded));
        assertEquals("Man", decoded.toString());
    }

    @Test
    public void encodeReportsAFullDestination() {
        // A capacity of 102 leaves 2 bytes of room after the start offset, fewer than the 4
        // symbols "Man" needs, so encode gives -1.
        assertEquals(-1, new Base64Codec(REVERSED).encode(wrap("Man"), 0, 3, new ByteBuf(102)));
    }

    @Test
    public void readersAreBigEndianAndGiveMinusOneOnBadInput() {
        byte[] data = {1, 2, 3, (byte) 0xFF};
        // Bytes 1 and 2 read as 0x0102, so the first byte is the high one.
        assertEquals(0x0102, RandomUtil.readShort(data, 0));
        assertEquals(0x010203, RandomUtil.readMedium(data, 0));
        assertEquals(0x010203FFL, RandomUtil.readInt(data, 0));
        assertEquals("1.2.3.255", RandomUtil.formatIp(data, 0));
        // A read past the end, a null array or a negative offset each give -1. formatIp needs 4
        // bytes, so offset 1 with only 3 left gives null.
        assertEquals(-1, RandomUtil.readShort(data, 3));
        assertEquals(-1, RandomUtil.readMedium(null, 0));
        assertEquals(-1, RandomUtil.readInt(data, -1));
        assertNull(RandomUtil.formatIp(data, 1));
        // A length of 0 gives null rather than a string, and a length of 6 gives 6 characters.
        assertNull(RandomUtil.randomString(0));
        assertEquals(6, RandomUtil.randomString(6).length());
    }
}
