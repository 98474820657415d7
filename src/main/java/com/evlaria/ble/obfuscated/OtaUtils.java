package com.evlaria.ble.obfuscated;

import com.evlaria.bolt.utilities.AdaptiveRate;

/**
 * Paces OTA packets over AdaptiveRate: good puts shorten the interval between packets, failed
 * puts lengthen it. The pacing restarts whenever the transfer rate changes.
 */
public class OtaUtils {
    /**
     * -1 matches no real rate, so the first call always resets the pacing.
     */
    private static float currentRate = -1f;

    public static void recordPutFailure() {
        AdaptiveRate.decrease();
    }

    public static void recordPutSuccess() {
        AdaptiveRate.increase();
    }

    public static float toSendInterval(float transferRate) {
        // Exact float comparison: any change resets the pacing, and the same rate keeps the
        // learned interval.
        if (transferRate != currentRate) {
            currentRate = transferRate;
            AdaptiveRate.reset(transferRate);
        }
        return AdaptiveRate.getRate();
    }
}
