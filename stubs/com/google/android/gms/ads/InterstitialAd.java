// Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms.ads), which no registry here serves.
// There is no ad network and no creative: a load makes an ad ready, and showing a ready ad uses it up and
// reports it closed at once. Listener calls are posted to the main thread, as the real ones arrive there.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                if (listener != null) {
                    listener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
    }
}
