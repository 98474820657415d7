/*
 * Wraps a byte array in a public, mutable field, stored by reference without copying.
 */
package com.evlaria.link.customs;

public class AudioData {
    public byte[] bytes;

    public AudioData(byte[] bytes) {
        this.bytes = bytes;
    }
}
