/*
 * Undoes the scrambling of the config's values: XOR with a mask, the order of the 32 key pieces
 * and the running XOR the key was mixed with. Every result is a new array, and plain bytes are
 * wiped by the callers once used.
 */
package com.seldeno.braincloud.support;

import java.util.Arrays;

/**
 * Unscrambling steps used by {@link NativeConfig}.
 */
final class KeyScrambler {

    /**
     * Order of the key pieces: block k of the key is the piece named {@code ConfigUtil.NAMES[TABLE[k]]}.
     */
    static final int[] TABLE = {
        3, 10, 17, 24, 31, 6, 13, 20, 27, 2, 9, 16, 23, 30, 5, 12,
        19, 26, 1, 8, 15, 22, 29, 4, 11, 18, 25, 0, 7, 14, 21, 28
    };

    /**
     * No instances; every member is static.
     */
    private KeyScrambler() {
    }

    /**
     * Returns data XOR mask, byte by byte.
     *
     * @param data scrambled bytes
     * @param mask mask of the same length
     * @param wipe whether to wipe both inputs afterwards
     * @return plain bytes
     */
    static byte[] unscramble(byte[] data, byte[] mask, boolean wipe) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (data[i] ^ mask[i]);
        }
        if (wipe) {
            wipe(data);
            wipe(mask);
        }
        return out;
    }

    /**
     * Joins the pieces in table order.
     *
     * @param parts pieces of equal length, by name index
     * @param table block k of the result is {@code parts[table[k]]}
     * @return joined bytes
     */
    static byte[] combine(byte[][] parts, int[] table) {
        int size = parts[0].length;
        byte[] out = new byte[size * table.length];
        for (int k = 0; k < table.length; k++) {
            System.arraycopy(parts[table[k]], 0, out, k * size, size);
        }
        return out;
    }

    /**
     * Undoes the running XOR (out[0] = in[0], out[i] = in[i] ^ in[i-1]) and drops the trailing
     * zero bytes of the padding.
     *
     * @param mixed mixed bytes
     * @return the plain key
     */
    static byte[] unmix(byte[] mixed) {
        byte[] out = new byte[mixed.length];
        int end = 0;
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (i == 0 ? mixed[0] : mixed[i] ^ mixed[i - 1]);
            if (out[i] != 0) {
                end = i + 1;
            }
        }
        byte[] key = Arrays.copyOf(out, end);
        wipe(out);
        return key;
    }

    /**
     * Overwrites every byte with zero.
     *
     * @param bytes bytes to wipe
     */
    static void wipe(byte[] bytes) {
        Arrays.fill(bytes, (byte) 0);
    }
}
