/*
 * Starts and stops Bluetooth LE scans, using BluetoothLeScanner on API 21 and above and
 * BluetoothAdapter.startLeScan below that. Both callbacks only post a DeviceFoundRunnable to the
 * BoltAdapter worker handler, so filtering, registry updates and listener calls happen on that
 * thread instead of the Bluetooth callback thread. The volatile scanning flag turns away a second
 * start and makes a stop without a running scan return false, and BoltAdapter reads it directly.
 */
package com.evlaria.bolt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import com.evlaria.bolt.listener.DiscoveryListener;
import com.evlaria.bolt.utilities.ByteUtils;

import java.util.Date;

public class LeScanner {
   private static final String TAG;
   volatile boolean scanning;
   private long scanStartTime;
   private long scanStopTime;
   private ScanCallback lollipopScanCallback;
   private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
      @Override
      public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
         BoltAdapter.getBoltAdapter().worker.getHandler().post(LeScanner.this.new DeviceFoundRunnable(device, scanRecord, rssi));
      }
   };
   private DiscoveryListener listener;

   static {
      TAG = LeScanner.class.getSimpleName();
   }

   public LeScanner(DiscoveryListener listener) {
      this.listener = listener;
   }

   public final boolean startScan() {
      boolean started = true;
      // Refuses to start when Bluetooth is disabled or a scan is running.
      if(!BoltAdapter.getBoltAdapter().isEnabled() || this.scanning) {
         started = false;
         return started;
      } else {
         // The flag is set before the platform call and cleared again if that call throws, for
         // example when getBluetoothLeScanner returns null.
         this.scanning = true;
         this.scanStartTime = (new Date()).getTime();

         try {
            if(Build.VERSION.SDK_INT >= 21) {
               // Created once and reused, so stopScan passes the same callback instance the scan
               // was started with.
               if(this.lollipopScanCallback == null) {
                  this.lollipopScanCallback = new LeScanner.LollipopScanCallback();
               }

               BoltAdapter.getBoltAdapter().bluetoothAdapter.getBluetoothLeScanner().startScan(this.lollipopScanCallback);
            } else {
               BoltAdapter.getBoltAdapter().bluetoothAdapter.startLeScan(this.leScanCallback);
            }
         } catch (Exception e) {
            e.printStackTrace();
            this.scanning = false;
            started = false;
         }

         return started;
      }
   }

   /**
    * Returns true only when a scan was marked running; the flag is cleared before the platform
    * call.
    */
   public final boolean stopScan() {
      boolean stopped;
      if(this.scanning) {
         this.scanStopTime = (new Date()).getTime();
         this.scanning = false;
         if(Build.VERSION.SDK_INT >= 21) {
            // getBluetoothLeScanner can return null when Bluetooth is off; the scan still counts
            // as stopped because the flag is already cleared.
            if(BoltAdapter.getBoltAdapter().bluetoothAdapter.getBluetoothLeScanner() != null) {
               BoltAdapter.getBoltAdapter().bluetoothAdapter.getBluetoothLeScanner().stopScan(this.lollipopScanCallback);
            }
         } else {
            BoltAdapter.getBoltAdapter().bluetoothAdapter.stopLeScan(this.leScanCallback);
         }

         stopped = true;
      } else {
         stopped = false;
      }

      return stopped;
   }

   private final class DeviceFoundRunnable implements Runnable {
      private BluetoothDevice device;
      private byte[] scanRecord;
      private int rssi;

      public DeviceFoundRunnable(BluetoothDevice device, byte[] scanRecord, int rssi) {
         this.device = device;
         this.scanRecord = scanRecord;
         this.rssi = rssi;
      }

      @Override
      public final void run() {
         // Devices failing the Evlaria check are ignored; matches are registered or refreshed in
         // the shared registry before the listener is told.
         if(ByteUtils.isEvlariaBolt(this.device, this.scanRecord)) {
            BoltAdapter.getBoltAdapter();
            BoltDevice boltDevice = BoltAdapter.getOrCreateDevice(this.device);
            if(LeScanner.this.listener != null) {
               LeScanner.this.listener.onDiscovered(LeScanner.this, boltDevice, this.rssi);
            }
         }

      }
   }

   @TargetApi(21)
   private final class LollipopScanCallback extends ScanCallback {
      private LollipopScanCallback() {}

      @Override
      public final void onScanResult(int callbackType, ScanResult result) {
         // Copies the device, raw scan record bytes and RSSI into a runnable so the work leaves
         // the scan callback thread.
         BoltAdapter.getBoltAdapter().worker.getHandler().post(LeScanner.this.new DeviceFoundRunnable(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi()));
      }
   }
}
