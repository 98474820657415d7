/*
 * Lazily created singleton that wraps the Android Bluetooth adapter, runs LE scans through
 * LeScanner and keeps a static registry of known devices keyed by address. Scan results are
 * handled on the worker handler, pass through the discovery listener and reach the registered
 * BoltAdapterCallback. A broadcast receiver registered in the constructor watches adapter state;
 * when the radio is off or turning off it flags every registered device invalid and stops a
 * running scan. BoltSetup must hold an application context before the first getBoltAdapter call,
 * because the constructor reads it.
 */
package com.evlaria.bolt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.evlaria.bolt.listener.DiscoveryListener;
import com.evlaria.bolt.listener.external.BoltAdapterCallback;
import com.evlaria.bolt.listener.external.BoltAdapterRetrieveConnectedDevicesCallback;
import com.evlaria.bolt.utilities.BackgroundHandler;
import com.evlaria.bolt.utilities.ByteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

public class BoltAdapter {
   /**
    * Static registry keyed by Bluetooth address; this class adds entries through getOrCreateDevice
    * and flags them invalid rather than removing them.
    */
   public static HashMap<String, BoltDevice> devices = new HashMap<>();
   private static final String TAG;
   private static BoltAdapter sInstance = null;
   private BoltAdapterCallback callback;
   BluetoothAdapter bluetoothAdapter = null;
   private BluetoothManager bluetoothManager = null;
   /**
    * Forwards each discovery from the scanner to the external callback, dropping it when no
    * callback is set.
    */
   private DiscoveryListener discoveryListener = new DiscoveryListener() {
      @Override
      public final void onDiscovered(LeScanner scanner, BoltDevice device, int rssi) {
         if(BoltAdapter.this.callback != null) {
            BoltAdapter.this.callback.onDiscovered(device, rssi);
         }

      }
   };
   private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
      @Override
      public final void onReceive(Context context, Intent intent) {
         if(intent.getAction().equals("android.bluetooth.adapter.action.STATE_CHANGED")) {
            // A missing extra yields Integer.MIN_VALUE, which takes the default branch but is
            // still reported to the callback below.
            int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
            switch(state) {
            case 10:
            case 13:
               // Bluetooth is off or turning off: every known device becomes invalid
               if(BoltAdapter.devices != null && BoltAdapter.devices.size() > 0) {
                  Iterator<BoltDevice> iterator = BoltAdapter.devices.values().iterator();

                  while(iterator.hasNext()) {
                     iterator.next().invalid = true;
                  }
               }

               // Only a scan that was running is stopped, and only then is the callback told the
               // scan stopped unexpectedly.
               if(BoltAdapter.this.scanner.scanning) {
                  BoltAdapter.this.stopScan();
                  if(BoltAdapter.this.callback != null) {
                     BoltAdapter.this.callback.onDidStopScanningUnexpectedly();
                  }
               }
               break;
            // 11 and 12 are the turning-on and on states; they change nothing here and only reach
            // the notification below.
            case 11:
            case 12: {
               String tag = BoltAdapter.TAG;
               break;
            }
            default:
               break;
            }

            // Every state change, unknown ones included, is reported after the devices and scan
            // have been handled.
            if(BoltAdapter.this.callback != null) {
               BoltAdapter.this.callback.onBluetoothStateChanged(state);
            }
         }

      }
   };
   private LeScanner scanner;
   BackgroundHandler worker = null;

   static {
      TAG = BoltAdapter.class.getSimpleName();
   }

   /**
    * Requires BoltSetup.setApplicationContext to have run, or its assertion fails; the Bluetooth
    * service, scanner, worker thread and state receiver are all set up here once.
    */
   private BoltAdapter() {
      this.bluetoothManager = (BluetoothManager)BoltSetup.getApplicationContext().getSystemService("bluetooth");
      this.bluetoothAdapter = this.bluetoothManager.getAdapter();
      this.scanner = new LeScanner(this.discoveryListener);
      this.worker = new BackgroundHandler(TAG);
      IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
      BoltSetup.getApplicationContext().registerReceiver(this.stateReceiver, filter);
   }

   /**
    * A null registry or address, an unknown address or a device flagged invalid all count as
    * invalid; only a registered, unflagged device gives false.
    */
   public static boolean isDeviceInvalid(String address) {
      boolean invalid;
      if(devices != null && address != null) {
         BoltDevice device = devices.get(address);
         if(device == null || device.isInvalid()) {
            invalid = true;
            return invalid;
         }
      } else {
         invalid = true;
         return invalid;
      }

      invalid = false;
      return invalid;
   }

   /**
    * Reuses the entry for this address or creates and stores one, and clears its invalid flag
    * either way, so a device flagged when Bluetooth went off becomes valid once seen again.
    */
   public static BoltDevice getOrCreateDevice(BluetoothDevice bluetoothDevice) {
      BoltDevice device;
      if(devices.containsKey(bluetoothDevice.getAddress())) {
         device = devices.get(bluetoothDevice.getAddress());
      } else {
         device = new BoltDevice(bluetoothDevice);
         devices.put(bluetoothDevice.getAddress(), device);
      }

      device.invalid = false;
      return device;
   }

   public BoltAdapterCallback getCallback() {
      return this.callback;
   }

   public void setCallback(BoltAdapterCallback callback) {
      this.callback = callback;
   }

   public boolean isScanning() {
      StringBuilder message = (new StringBuilder()).append("isScanning: ");
      boolean scanning = this.scanner.scanning;
      message.append(scanning);
      return this.scanner.scanning;
   }

   public boolean isEnabled() {
      StringBuilder message = (new StringBuilder()).append("isEnabled() - ");
      boolean enabled = this.bluetoothAdapter.isEnabled();
      message.append(enabled);
      return this.bluetoothAdapter.isEnabled();
   }

   public static BoltAdapter getBoltAdapter() {
      if(sInstance != null) {
         return sInstance;
      } else {
         // double-checked creation of the singleton
         synchronized(BoltAdapter.class) {
            // Checked again under the lock because another thread may have built the instance
            // while this one waited.
            if(sInstance == null) {
               sInstance = new BoltAdapter();
            }

            return sInstance;
         }
      }
   }

   /**
    * Returns false when Bluetooth is disabled, a scan is already running, or the platform scan
    * call throws.
    */
   public synchronized boolean startScan() {
      String tag = TAG;
      StringBuilder message = (new StringBuilder()).append("startScan() - mIsScanning=");
      boolean scanning = this.scanner.scanning;
      message = message.append(scanning);
      Log.i(tag, message.toString());
      return this.scanner.startScan();
   }

   public synchronized void stopScan() {
      String tag = TAG;
      StringBuilder message = (new StringBuilder()).append("stopScan() - mIsScanning=");
      boolean scanning = this.scanner.scanning;
      message = message.append(scanning);
      Log.i(tag, message.toString());
      // worker.quitThread is called only when a scan was actually running; otherwise the call only
      // logs.
      if(this.scanner.stopScan()) {
         this.worker.quitThread();
      }

   }

   /**
    * A null callback fails the assertion before anything is posted; the query then runs on the
    * worker thread, and completionCallback gets null if the platform returns null, otherwise the
    * connected devices that pass the Evlaria check, each registered through getOrCreateDevice.
    */
   public synchronized void retrieveConnectedDevices(final BoltAdapterRetrieveConnectedDevicesCallback completionCallback) {
      Log.i(TAG, "retrieveConnectedDevices()");
      Assert.assertNotNull("Callback must be not null.", completionCallback);
      this.worker.getHandler().post(new Runnable() {
         @Override
         public final void run() {
            // 7 is BluetoothProfile.GATT
            List<BluetoothDevice> connectedDevices = BoltAdapter.this.bluetoothManager.getConnectedDevices(7);
            if(connectedDevices == null) {
               completionCallback.onCompleted((List<BoltDevice>)null);
            } else {
               List<BoltDevice> boltDevices = new ArrayList<>();
               Iterator<BluetoothDevice> iterator = connectedDevices.iterator();

               while(iterator.hasNext()) {
                  BluetoothDevice device = iterator.next();
                  // Called with a null scan record, as the connected-device query returns only
                  // BluetoothDevice objects.
                  if(ByteUtils.isEvlariaBolt(device, (byte[])null)) {
                     boltDevices.add(BoltAdapter.getOrCreateDevice(device));
                  }
               }

               completionCallback.onCompleted(boltDevices);
            }

         }
      });
   }
}
