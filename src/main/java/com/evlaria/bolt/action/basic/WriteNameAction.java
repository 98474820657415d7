/*
 * Writes a new device name as a series of 15-byte packets. The constructor cuts the name's bytes
 * into chunks of at most 11; each packet carries "N <index>," and one chunk, padded with commas,
 * and a final "NEND" packet follows the last chunk. Each successful write callback for the written
 * characteristic advances chunkIndex and sends the next packet, and SUCCESS is reported once the
 * NEND write is acknowledged.
 */
package com.evlaria.bolt.action.basic;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;

import com.evlaria.bolt.action.CharacteristicWriteAction;
import com.evlaria.bolt.enums.BoltResultCode;
import com.evlaria.bolt.listener.ActionListener;
import com.evlaria.bolt.utilities.GattHolder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;

import junit.framework.Assert;

/**
 * <p/>
 * Write name for Bolt device.
 * </p>
 */
public class WriteNameAction extends CharacteristicWriteAction {


    public WriteNameAction(GattHolder gattProvider, Timer timer, Handler handler,
                           HashMap<String, BluetoothGattCharacteristic> characteristics,
                           String name, ActionListener listener) {
        super(gattProvider, timer, 10000, handler, characteristics, listener);
        Assert.assertNotNull("Name must be not null.", name);
        // chunks is null for a name containing a comma; onExecute then reports FAILED.
        chunkIndex = 0;
        chunks = getChunks(name);
    }

    /**
     * Splits the name (at most 66 bytes) into chunks of 11 bytes.
     * Returns null for a null name or a name containing a comma.
     */
    private static ArrayList<byte[]> getChunks(String name) {
        ArrayList<byte[]> list;
        if (name != null && !name.contains(",")) {
            // Uses the platform default charset; truncation to 66 counts bytes, not characters.
            byte[] bytes = name.getBytes();
            if (bytes.length > 66) {
                bytes = Arrays.copyOf(bytes, 66);
            }
            int length = bytes.length;
            // Ceiling division: 25 bytes gives 2 + 1 = 3 chunks of 11, 11 and 3. An empty name
            // gives 0, the loop is skipped and one empty chunk is still added.
            int count = length / 11 + (length % 11 > 0 ? 1 : 0);
            list = new ArrayList<byte[]>();
            for (int i = 0; i < count - 1; i++) {
                list.add(Arrays.copyOf(bytes, 11));
                bytes = Arrays.copyOfRange(bytes, 11, bytes.length);
            }
            list.add(Arrays.copyOf(bytes, bytes.length));
        } else {
            list = null;
        }
        return list;
    }

    private void writeNextChunk() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(15);
        // An index equal to the chunk count means every chunk has been written, so the closing
        // NEND packet goes out.
        if (chunkIndex == chunks.size()) {
            byteBuffer.put("NEND".getBytes());
        } else {
            // For indexes 0 to 5, the most a 66-byte name needs, the header is 4 bytes, so a full
            // 11-byte chunk fills the 15 bytes exactly.
            byteBuffer.put(String.format(Locale.US, "N %d,", chunkIndex).getBytes());
            byteBuffer.put(chunks.get(chunkIndex));
        }
        byte comma = ",".getBytes()[0];
        // position is at most 15 here, so the byte cast keeps its value.
        byte size = (byte) byteBuffer.position();

        // Pad the rest of the 15-byte packet with commas.
        if (size < 15) {
            for (int i = 0; i < 15 - size; ++i) {
                byteBuffer.put(comma);
            }
        }

        // The returned characteristic is kept as notifyCharacteristic so onCharacteristicWrite can
        // recognise its own callbacks; null means the write was not issued.
        setNotifyCharacteristic(writeCharacteristic("0000fff8-0000-1000-8000-00805f9b34fb", byteBuffer.array(),
                2));
        if (notifyCharacteristic == null) {
            notifyResult2(BoltResultCode.FAILED);
        }
    }

    @Override
    public final void onExecute() {
        super.onExecute();
        // Covers a name rejected by getChunks.
        if (chunks == null || chunks.size() == 0) {
            notifyResult2(BoltResultCode.FAILED);
        } else {
            writeNextChunk();
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                      int status) {
        // Write callbacks for other characteristics are ignored.
        if (characteristic != notifyCharacteristic)
            return;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            notifyResult2(BoltResultCode.WRITE_CHARACTERISTIC_FAILED);
        } else {
            chunkIndex++;
            // Passes only after the NEND write succeeds: with 2 chunks, writes go out at 0 and 1,
            // NEND at 2, and SUCCESS follows when chunkIndex reaches 3.
            if (chunkIndex > chunks.size()) {
                notifyResult2(BoltResultCode.SUCCESS);
            } else {
                writeNextChunk();
            }
        }
    }

    /**
     * Fixed at construction, so each run sends the same packets.
     */
    private ArrayList<byte[]> chunks;
    /**
     * Index of the packet being written; equal to chunks.size() while NEND is in flight.
     */
    private int chunkIndex;

    private static final String TAG = WriteNameAction.class.getSimpleName();
}
