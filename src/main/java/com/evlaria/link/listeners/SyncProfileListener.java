package com.evlaria.link.listeners;

/**
 * SyncProfileListener
 *
 * Listener used for callback when a sync profile starts and ends
 */
public interface SyncProfileListener {

    /**
     * Called once when a sync profile begins and once when it ends, for the given shineId.
     */
    void onStart(String shineId);

    void onEnd(String shineId);
}
