package com.evlaria.ble.obfuscated;

/**
 * The header reply of a file read: the handle and the number of bytes that follow.
 */
public class FileTransferResult extends CommandResult {
    public short fileHandle;
    /**
     * An unsigned 32-bit length held in a long, from 0 to 4294967295.
     */
    public long fileLength;
}
