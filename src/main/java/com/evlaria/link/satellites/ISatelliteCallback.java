/*
 * Callbacks reporting the results of subscribe, unsubscribe, pair, unpair and verify requests by
 * id, plus connection state changes for an address.
 */
package com.evlaria.link.satellites;

public interface ISatelliteCallback {

    void onSubscribe(int id, String address, boolean success);

    void onUnsubscribe(int id, String address, boolean success);

    void onPair(int id, String address, boolean success, String token);

    void onUnpair(int id, String address, boolean success);

    void onVerify(int id, int state, String token);

    void onConnectionStateChanged(String address, int missStreak, int log);
}
