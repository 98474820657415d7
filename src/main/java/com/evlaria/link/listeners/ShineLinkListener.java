/*
 * Callbacks for scanning and linking a device; the connect outcomes carry a TryLinkListener that
 * the receiver uses to answer with success, try the next device or retry.
 */
package com.evlaria.link.listeners;

import com.evlaria.ble.shine.ShineDevice;

import java.util.List;

public interface ShineLinkListener {

    void onConnected(ShineDevice shineDevice, TryLinkListener listener);
    void onStartScan();
    void onScanned(List<ShineDevice> devices);
    void onConnectFail(ShineDevice shineDevice, TryLinkListener listener);
    void alreadyScan();
    void notFound();
    void notEnableBluetooth();
    void endList();
}
