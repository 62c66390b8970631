/*
 * Converts bytes to and from Base64 text, where a character's position in the alphabet string is
 * its 6-bit value. Both methods read the source with ByteBuf.byteAt, so inputOffset counts from
 * the source's unread start, and append to the destination with writeByte. Each returns the number
 * of bytes written, or -1 once the destination refuses a byte or any exception is thrown; bytes
 * already written stay in the destination.
 */
package app.codec;

import app.buffer.ByteBuf;

/**
 * Class implementing Base64 encoding decoding with a configurable alphabet<br/>
 */
public class Base64Codec {

    /**
     * Alphabet used for encode
     */
    private final String alphabet;

    /**
     * The alphabet needs at least 64 characters, since encode indexes it with values 0 to 63.
     */
    public Base64Codec(String alphabet) {
        this.alphabet = alphabet;
    }

    private boolean isAlphabetChar(char t) {
        return alphabet.indexOf(t) != -1;
    }

    /**
     * Splits each 3-byte group into four 6-bit values and writes one alphabet character for each.
     */
    public int encode(ByteBuf source, int inputOffset, int size, ByteBuf destBuf) {
        try {

            int[] block = new int[3];
            int[] out = new int[4];

            int stored = 0;
            int bytes = 0;
            while (size-- > 0) {
                block[bytes++] = source.byteAt(inputOffset++);
                if (bytes == 3) {
                    // For "Man" (77, 97, 110) the four values are 19, 22, 5 and 46.
                    out[0] = (block[0] & 0xfc) >> 2;
                    out[1] = ((block[0] & 0x03) << 4) + ((block[1] & 0xf0) >> 4);
                    out[2] = ((block[1] & 0x0f) << 2) + ((block[2] & 0xc0) >> 6);
                    out[3] = (block[2] & 0x3f);

                    bytes = 0;
                    for (int i = 0; i < 4; i++) {
                        boolean writable = destBuf.writeByte((byte) alphabet.charAt(out[i]));
                        if (!writable) {
                            return -1;
                        }
                        stored++;

                    }
                }
            }
            // A trailing group of one or two bytes is zero-filled, so its missing bits encode as
            // zero.
            if (bytes != 0) {
                int index;
                for (index = bytes; index < 3; index++) // Reset 0 [for incomplete]
                    block[index] = 0;

                out[0] = (block[0] & 0xfc) >> 2;
                out[1] = ((block[0] & 0x03) << 4) + ((block[1] & 0xf0) >> 4);
                out[2] = ((block[1] & 0x0f) << 2) + ((block[2] & 0xc0) >> 6);
                out[3] = (block[2] & 0x3f);

                // One leftover byte gives two characters and two leftover bytes give three, so
                // bytes + 1 characters are written.
                for (index = 0; index < bytes + 1; index++) {
                    boolean writable = destBuf.writeByte((byte) alphabet.charAt(out[index]));
                    if (!writable) {
                        return -1;
                    }
                    stored++;
                }
                // padding if extra space remains
                while (bytes++ < 3) {
                    // Pads the output to four characters: two '=' after one leftover byte, one
                    // after two.
                    boolean writable = destBuf.writeByte((byte) '=');
                    if (!writable) {
                        return -1;
                    }
                    stored++;
                }
            }
            return stored;
        } catch (Exception ex) {
            return -1;
        }

    }

    /**
     * Collects four alphabet characters at a time, maps each to its index and packs the 24 bits
     * into three bytes.
     */
    public int decode(ByteBuf source, int inputOffset, int size, ByteBuf destBuffer) {
        try {
            int[] quad = new int[4];
            int[] triple = new int[3];
            int bytesRead = 0;
            int written = 0;

            char token = (char) source.byteAt(inputOffset++);
            // Decoding stops at the first '=', at any character outside the alphabet, or when size
            // runs out, so trailing text is ignored.
            while (size-- > 0 && token != '=' && isAlphabetChar(token)) {
                quad[bytesRead++] = token;
                if (bytesRead == 4) {
                    bytesRead = 0;

                    /* map each character to its index in the alphabet */
                    for (int i = 0; i < 4; i++) {
                        quad[i] = alphabet.indexOf((char) quad[i]);
                    }

                    /* convert 4, 6bits into 3*8bits data */
                    triple[0] = (quad[0] << 2) + ((quad[1] & 0x30) >> 4);
                    triple[1] = ((quad[1] & 0xf) << 4) + ((quad[2] & 0x3c) >> 2);
                    triple[2] = ((quad[2] & 0x3) << 6) + quad[3];

                    for (int i = 0; i < 3; i++) {
                        boolean writable = destBuffer.writeByte((byte) triple[i]);
                        if (!writable) {
                            return -1;
                        }
                        written++;
                    }
                }
                token = (char) source.byteAt(inputOffset++);

            }

            if (bytesRead != 0) {
                /* padding unused block with 0s */
                for (int i = bytesRead; i < 4; i++) {
                    quad[i] = 0;
                }
                for (int i = 0; i < 4; i++) {
                    quad[i] = alphabet.indexOf((char) quad[i]);
                }
                triple[0] = (quad[0] << 2) + ((quad[1] & 0x30) >> 4);
                triple[1] = ((quad[1] & 0xf) << 4) + ((quad[2] & 0x3c) >> 2);
                triple[2] = ((quad[2] & 0x3) << 6) + quad[3];
                // A partial group of n characters yields n - 1 bytes, so two characters give one
                // byte.
                for (int i = 0; i < bytesRead - 1; i++) {
                    boolean writable = destBuffer.writeByte((byte) triple[i]);
                    if (!writable) {
                        return -1;
                    }
                    written++;
                }
            }

            return written;
        } catch (Exception ex) {
            return -1;
        }
    }
}
