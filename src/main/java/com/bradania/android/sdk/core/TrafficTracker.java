/*
 * Process-wide singleton whose synchronized methods share a baseline array and a stop snapshot;
 * getTotals subtracts the baseline from either the snapshot or a live TrafficStats read.
 */
package com.bradania.android.sdk.core;

import android.content.Context;
import android.location.Location;
import android.net.TrafficStats;

import com.bradania.android.sdk.Public.EDebug;

/**
 * The device's TrafficStats byte counts since start or the last reset: total received and sent,
 * then mobile received and sent. After stop the totals stay at what they were at stop.
 */
public class TrafficTracker {

    private static final TrafficTracker INSTANCE = new TrafficTracker();

    private long[] from = new long[4];
    /** The counts at stop; null while tracking. */
    private long[] stoppedAt = new long[4];

    public static TrafficTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void start(Context context, Location location) {
        EDebug.l("TrafficTracker::start(): " + location);
        from = read();
        stoppedAt = null;
    }

    public synchronized void reset() {
        // After stop the baseline moves to the stop snapshot, so totals read 0 until the next
        // start; while tracking it moves to the current counts.
        from = stoppedAt != null ? stoppedAt : read();
    }

    public synchronized void stop() {
        stoppedAt = read();
    }

    /**
     * Bytes since start or reset: total rx, total tx, mobile rx, mobile tx.
     */
    public synchronized Long[] getTotals() {
        // Example: a baseline total rx of 1000 and a current read of 1500 give 500; before any
        // start both arrays hold zeros and all four totals are 0.
        long[] to = stoppedAt != null ? stoppedAt : read();
        Long[] totals = new Long[4];
        for (int i = 0; i < 4; i++) {
            totals[i] = to[i] - from[i];
        }
        return totals;
    }

    private static long[] read() {
        return new long[]{TrafficStats.getTotalRxBytes(), TrafficStats.getTotalTxBytes(),
                TrafficStats.getMobileRxBytes(), TrafficStats.getMobileTxBytes()};
    }
}
