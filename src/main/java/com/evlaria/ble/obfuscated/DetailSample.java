/*
 * Holds the four fields that one detail entry unpacks into.
 */
package com.evlaria.ble.obfuscated;

public class DetailSample {
    public int firstByte;
    public long wordValue;
    public long threeByteValue;
    public int lastByte;
}
