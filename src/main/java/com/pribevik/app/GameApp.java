package com.pribevik.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.pribevik.utils.AdManager;
import com.pribevik.utils.CustomAdManager;
import com.pribevik.utils.Settings;

/**
 * Holds the app's one AdManager, CustomAdManager and analytics Tracker. The AdManager is made
 * when the app starts, so the first interstitial is requested then.
 */
public class GameApp extends Application {
    private AdManager adManager;
    private CustomAdManager customAdManager;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        adManager = new AdManager(getApplicationContext());
        customAdManager = new CustomAdManager();
    }

    public AdManager getAdManager() {
        return adManager;
    }

    public CustomAdManager getCustomAdManager() {
        return customAdManager;
    }

    /**
     * Made on the first call.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(Settings.ANALYTICS_TRACKING_ID);
        }
        return mTracker;
    }
}
