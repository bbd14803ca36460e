/*
 * Encodes bytes as lowercase hex text.
 */
package com.welvelix.common.util;

public class ByteArrayUtils {
    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * Two lowercase hex digits per byte, e.g. {0x0f, (byte) 0xa0} gives "0fa0".
     */
    public static String byteToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask undoes sign extension: (byte) 0xa0 is -96, shifted right it gives -6,
            // masked it gives 10, so the digit is 'a'.
            chars[i * 2] = HEX_CHARS[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX_CHARS[bytes[i] & 0x0f];
        }
        return new String(chars);
    }
}
