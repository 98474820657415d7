/*
 * Wraps a byte array; the constructor stores the given array as is.
 */
package com.evlaria.link.customs;

public class FFTData {
	public byte [] bytes;
	public FFTData(byte [] n){
		bytes = n;
	}
}
