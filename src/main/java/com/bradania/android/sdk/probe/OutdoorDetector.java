/*
 * Judges, once per test, whether the device was outdoors from GNSS satellite status. start resets
 * the best reading and registers the callback. From all status updates, the callback keeps the one
 * with the most satellites used in the fix, together with their average C/N0. stop unregisters and
 * logs the verdict. One shared instance serves the process, and because the callback runs on the
 * thread that delivers it, both sides lock on the detector.
 */
package com.bradania.android.sdk.probe;

import android.content.Context;
import android.location.LocationManager;

import androidx.core.location.GnssStatusCompat;
import androidx.core.location.LocationManagerCompat;

import com.bradania.android.sdk.Public.EDebug;

/**
 * Tells from the satellites seen during a test whether the device was outdoors: at least 4
 * satellites used in the fix with an average signal of at least 30 dB-Hz. The verdict is logged
 * when the detection stops.
 */
public class OutdoorDetector {

    private static final int MIN_SATELLITES = 4;
    private static final float MIN_AVERAGE_CN0 = 30f;

    private static OutdoorDetector instance;

    private final LocationManager locationManager;
    private int bestUsedCount;
    private float bestAverageCn0;
    private boolean started;

    private final GnssStatusCompat.Callback callback = new GnssStatusCompat.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatusCompat status) {
            int used = 0;
            float cn0 = 0f;
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.usedInFix(i)) {
                    used++;
                    cn0 += status.getCn0DbHz(i);
                }
            }
            synchronized (OutdoorDetector.this) {
                // Only a strictly larger count replaces the best, so a later update with as many
                // satellites but stronger signal is ignored. used is at least 1 here, so the
                // average never divides by zero. For example, 5 used satellites summing 160 dB-Hz
                // average 32, which passes both limits.
                if (used > bestUsedCount) {
                    bestUsedCount = used;
                    bestAverageCn0 = cn0 / used;
                }
            }
        }
    };

    private OutdoorDetector(Context context) {
        locationManager = context.getApplicationContext().getSystemService(LocationManager.class);
    }

    public static synchronized OutdoorDetector getInstance(Context context) {
        if (instance == null) {
            instance = new OutdoorDetector(context);
        }
        return instance;
    }

    /**
     * Starts listening to the satellite status; needs the fine location permission.
     */
    public synchronized void start() {
        bestUsedCount = 0;
        bestAverageCn0 = 0f;
        try {
            // Runnable::run runs the callback on the delivering thread. started is false when
            // registration returns false, so a later stop does nothing.
            started = LocationManagerCompat.registerGnssStatusCallback(locationManager, Runnable::run, callback);
        } catch (SecurityException e) {
            EDebug.l(e, "OutdoorDetector::start()");
        }
    }

    /**
     * Stops listening and logs the verdict.
     */
    public synchronized void stop() {
        if (!started) {
            return;
        }
        LocationManagerCompat.unregisterGnssStatusCallback(locationManager, callback);
        started = false;
        // With no update seen, both bests stay 0 and the verdict is false.
        final boolean outdoor = bestUsedCount >= MIN_SATELLITES && bestAverageCn0 >= MIN_AVERAGE_CN0;
        EDebug.l("OutdoorDetector::stop(): outdoor=" + outdoor + " satellites=" + bestUsedCount
                + " avgCn0=" + bestAverageCn0);
    }
}
