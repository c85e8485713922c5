/*
 * One app's key pieces as stored in the config, still scrambled: the data halves and the mask
 * halves, indexed by piece name.
 */
package com.seldeno.braincloud.support;

/**
 * Scrambled key pieces of one app.
 */
final class KeyMaterial {

    /**
     * Data half of each piece.
     */
    final byte[][] first;
    /**
     * Mask half of each piece.
     */
    final byte[][] second;

    private KeyMaterial(byte[][] first, byte[][] second) {
        this.first = first;
        this.second = second;
    }

    /**
     * @param first  data half of each piece
     * @param second mask half of each piece
     * @return the app's key material
     */
    static KeyMaterial of(byte[][] first, byte[][] second) {
        return new KeyMaterial(first, second);
    }
}
