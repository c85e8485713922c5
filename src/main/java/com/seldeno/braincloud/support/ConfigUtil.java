/*
 * Names used in the config file (key pieces and indexed app sections) and the parser for a
 * scrambled value, two Base64 strings joined by ':', data then mask.
 */
package com.seldeno.braincloud.support;

import java.util.Base64;

/**
 * Config file names and value parsing for {@link NativeConfig}.
 */
final class ConfigUtil {

    /**
     * The 32 key-piece names, in piece order.
     */
    static final String[] NAMES = new String[32];

    static {
        for (int i = 0; i < NAMES.length; i++) {
            NAMES[i] = "key_" + i;
        }
    }

    /**
     * No instances; every member is static.
     */
    private ConfigUtil() {
    }

    /**
     * Returns the section name of an extra app.
     *
     * @param i index of the app, from 1
     * @return section name, such as {@code credentials_1}
     */
    static String sectionName(int i) {
        return "credentials_" + i;
    }

    /**
     * Parses a scrambled value of the form {@code base64(data):base64(mask)}.
     *
     * @param value value from the config (may be null)
     * @return {data, mask}, or null when the value is absent or malformed or the halves differ in length
     */
    static byte[][] parseBlob(String value) {
        if (value == null) return null;
        int colon = value.indexOf(':');
        if (colon < 0) return null;
        try {
            byte[] data = Base64.getDecoder().decode(value.substring(0, colon));
            byte[] mask = Base64.getDecoder().decode(value.substring(colon + 1));
            return data.length == mask.length ? new byte[][]{data, mask} : null;
        } catch (IllegalArgumentException x) {
            return null;
        }
    }
}
