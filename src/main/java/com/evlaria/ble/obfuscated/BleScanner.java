/*
 * Adapts the Scanner interface to the legacy BluetoothAdapter LE scan API as a single shared
 * instance bound to the default adapter, and getInstance returns null when the device has no
 * adapter. A volatile flag rejects a second start until stopScan clears it. Each listener is
 * wrapped once in a LeScanCallbackAdapter held in a static map, so stopScan must receive the same
 * listener object that started the scan. Otherwise the platform is handed a different callback
 * than the one it registered.
 */
package com.evlaria.ble.obfuscated;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.util.Log;

import com.evlaria.ble.shine.ShineAdapter;

import java.util.HashMap;
import java.util.List;

@TargetApi(18)
public class BleScanner
  implements Scanner
{
  private static final String TAG = LogTags.getTag(BleScanner.class);
  private static BleScanner instance = null;
  private BluetoothAdapter bluetoothAdapter;
  private volatile boolean scanning = false;
  
  private BleScanner(BluetoothAdapter bluetoothAdapter)
  {
    this.bluetoothAdapter = bluetoothAdapter;
  }
  
  public static BleScanner getInstance()
  {
    BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
    if (defaultAdapter == null) {
      return null;
    }
    // The adapter is captured only on first creation; later calls return that instance.
    if (instance == null) {
      instance = new BleScanner(defaultAdapter);
    }
    return instance;
  }
  
  @Override
  public void startFilteredScan(List<ScanFilter> filters, ScanSettings settings, Scanner.ScanListener callback)
  {
    // filters and settings are not supported by the legacy LE scan API
    startScan(callback);
  }
  
  @Override
  public void startScan(Scanner.ScanListener callback)
  {
    // Any second start is refused without touching the adapter, even with a different listener.
    if (scanning)
    {
      callback.onScanFailed(ShineAdapter.ScanFailedErrorCode.ALREADY_STARTED);
      return;
    }
    // Set before starting and reset below if the platform refuses, so a failed start leaves the
    // scanner startable again.
    scanning = true;
    // getOrCreate returns the same wrapper that stopScan later passes to stopLeScan.
    if (!bluetoothAdapter.startLeScan(LeScanCallbackAdapter.getOrCreate(callback))) {
      scanning = false;
      callback.onScanFailed(ShineAdapter.ScanFailedErrorCode.INTERNAL_ERROR);
    }
  }
  
  @Override
  public void stopScan(Scanner.ScanListener callback)
  {
    // stopLeScan is only attempted on an enabled adapter, but the wrapper is released either way.
    if (bluetoothAdapter.isEnabled())
    {
      scanning = false;
      try
      {
        // A NullPointerException thrown here is logged and swallowed; the flag is already cleared.
        bluetoothAdapter.stopLeScan(LeScanCallbackAdapter.getOrCreate(callback));
      }
      catch (NullPointerException e)
      {
        Log.e(TAG, "Known issue on Samsung Galaxy S5, Android 5.0.x");
      }
    }
    // Dropping the mapping means the next start with this listener builds a fresh wrapper.
    LeScanCallbackAdapter.release(callback);
  }
  
  /**
   * Wraps a ScanListener as a legacy LeScanCallback, with one wrapper per callback held until
   * release.
   */
  static class LeScanCallbackAdapter
    implements BluetoothAdapter.LeScanCallback
  {
    /**
     * Keyed by the listener's equals and hashCode, one wrapper per listener.
     */
    private static HashMap<Scanner.ScanListener, LeScanCallbackAdapter> callbacks = new HashMap<>();
    private Scanner.ScanListener callback;
    
    private LeScanCallbackAdapter() {}
    
    private static LeScanCallbackAdapter getOrCreate(Scanner.ScanListener callback)
    {
      LeScanCallbackAdapter existing = callbacks.get(callback);
      LeScanCallbackAdapter adapter = existing;
      if (existing == null)
      {
        adapter = new LeScanCallbackAdapter();
        adapter.callback = callback;
        callbacks.put(callback, adapter);
      }
      return adapter;
    }
    
    private static void release(Scanner.ScanListener callback)
    {
      callbacks.remove(callback);
    }
    
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
    {
      // Forwards the device, signal strength and raw record unchanged.
      callback.onLeScan(device, rssi, scanRecord);
    }
  }
}
