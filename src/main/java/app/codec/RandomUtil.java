package app.codec;

import java.util.Random;

/**
 * Utility Functions for Network Headers
 *
 */
public class RandomUtil {

    private static final Random random = new Random();

    /**
     * 62 characters in order: digits, then lowercase, then uppercase.
     */
    private static final char[] alphanumerics;

    static {
        StringBuilder build = new StringBuilder();
        for (char c = '0'; c <= '9'; c++)// 0-9
            build.append(c);
        for (char c = 'a'; c <= 'z'; c++)// a-z
            build.append(c);
        for (char c = 'A'; c <= 'Z'; c++)// A-Z
            build.append(c);
        alphanumerics = build.toString().toCharArray();
    }

    /**
     * @return random int incremented by one (may be negative)
     */
    public static int nextPositiveInt() {
        // nextInt covers the whole int range, so the result can be negative, and Integer.MAX_VALUE
        // + 1 wraps to Integer.MIN_VALUE.
        return random.nextInt() + 1;
    }

    /**
     * @return random raw bytes array
     */
    public static byte[] randomBytes(int size) {
        // The bytes come only from the 62 alphanumeric characters, not the full 0..255 range.
        return randomString(size).getBytes();
    }

    /**
     * @return random string of 0-9 a-z A-Z
     */
    public static String randomString(int size) {
        // A size below 1 returns null, not an empty string.
        if (size < 1) {
            return null;
        }
        String built = "";
        for (int i = 0; i < size; i++) {
            int ccode = random.nextInt(alphanumerics.length);
            built = built + alphanumerics[ccode];
        }
        return built;
    }

    /**
     * @param value network response array
     * @param offset start index
     * @return long 4 bytes network response
     */
    public static long readInt(byte[] value, int offset) {
        // Returns a long so that every unsigned 32-bit value fits and -1 stays distinct. FF FF FF
        // FF reads as 4294967295.
        if (value == null || offset < 0 || value.length < offset + 4) {
            return -1;
        }
        return (((((long) value[offset++] & 0xFF) << 8 | (long) value[offset++] & 0xFF) << 8 | (long) value[offset++] & 0xFF) << 8
                | (long) value[offset++] & 0xFF);

    }

    /**
     * @param value network response array
     * @param offset start index
     * @return integer 3 bytes network response
     */
    public static int readMedium(byte[] value, int offset) {
        if (value == null || offset < 0 || value.length < offset + 3) {
            return -1;
        }
        // Big-endian: 01 02 03 reads as 66051. Valid results are 0..16777215, so -1 marks bad
        // input.
        return (((((value[offset++] & 0xFF) << 8) | (value[offset++] & 0xFF)) << 8) | (value[offset++] & 0xFF));
    }

    /**
     * @param value network response array
     * @param offset start index
     * @return integer 2 bytes network response
     */
    public static int readShort(byte[] value, int offset) {
        if (value == null || offset < 0 || value.length < offset + 2) {
            return -1;
        }
        // Big-endian: valid results are 0..65535, so -1 marks bad input.
        return ((value[offset++] & 0xFF) << 8) | (value[offset++] & 0xFF);
    }

    /**
     * @param ip network response array
     * @param offset start index
     * @return dotted IPv4 string
     */
    public static String formatIp(final byte[] ip, final int offset) {
        if (ip == null || offset < 0 || ip.length < offset + 4) {
            return null;
        }
        // Masking prints bytes above 127 as 128..255 rather than negatives: (byte) 0xC0 prints as
        // 192.
        return (ip[offset] & 0x000000FF) + "." + (ip[offset + 1] & 0x000000FF) + "." + (ip[offset + 2] & 0x000000FF) + "."
                + (ip[offset + 3] & 0x000000FF);
    }

}
