/*
 * Wraps one AdMob interstitial that is loaded on creation and reloaded on request, and gates
 * showing it with a time-based cooldown. Both fields are static, so each new instance replaces the
 * ad and shares the deadline seen through every other instance.
 */
package com.pribevik.utils;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdManager {
    private static InterstitialAd interstitialAd;
    private static long timeoutTime = 0;

    public AdManager(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(Settings.ADMOB_INTERSTITIAL_ID);
        requestNewInterstitial();
    }

    public void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    public InterstitialAd getAd() {
        return interstitialAd;
    }

    public boolean adAvailable() {
        long curTime = System.currentTimeMillis();

        // With an interval of 40, a true at time t moves the deadline to t + 40000 ms, so every
        // call in the next 40 seconds returns false.
        if (curTime >= timeoutTime) {
            timeoutTime = curTime + (Settings.INTERSTITIAL_ADS_INTERVAL * 1000);
            return true;
        }

        return false;
    }

    /**
     * Zero is before any current time, so the next adAvailable call returns true.
     */
    public void resetTimer() {
        timeoutTime = 0;
    }
}
