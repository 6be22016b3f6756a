/*
 * Applies the same static, millisecond-based cooldown as the interstitial gate, using the
 * custom-ad interval, with no ad object attached.
 */
package com.pribevik.utils;

public class CustomAdManager {
    private static long timeoutTime = 0;

    public boolean adAvailable() {
        long curTime = System.currentTimeMillis();

        if (curTime >= timeoutTime) {
            timeoutTime = curTime + (Settings.CUSTOM_ADS_INTERVAL * 1000);
            return true;
        }

        return false;
    }
}
