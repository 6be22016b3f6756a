// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics), which no registry here serves.
// The app only asks for one; it sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }
}
