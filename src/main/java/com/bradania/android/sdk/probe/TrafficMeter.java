/*
 * Takes one speed sample on a fresh thread: it reads the device-wide receive and transmit byte
 * totals, sleeps for the window, then reads them again. The callback gets the per-second
 * difference on that thread, never on the caller's. An interrupted sleep ends the thread without
 * calling back.
 */
package com.bradania.android.sdk.probe;

import android.net.TrafficStats;

/**
 * Measures the device's receive and transmit speed from TrafficStats over a short window.
 */
public class TrafficMeter {

    /** Length of the measuring window in milliseconds. */
    private static final long DURATION_MS = 3000L;
    /** Bytes per second in either direction above which the device counts as busy. */
    private static final long THRESHOLD_BYTES_PER_SEC = 1024L;

    public interface Callback {
        void onSampleReady(TrafficSample sample);
    }

    /**
     * Speeds in bytes per second over the window.
     */
    public static class TrafficSample {
        private final long rxSpeed;
        private final long txSpeed;

        TrafficSample(long rxSpeed, long txSpeed) {
            this.rxSpeed = rxSpeed;
            this.txSpeed = txSpeed;
        }

        public boolean isTrafficDetected() {
            return rxSpeed > THRESHOLD_BYTES_PER_SEC || txSpeed > THRESHOLD_BYTES_PER_SEC;
        }

        public long getRxSpeed() {
            return rxSpeed;
        }

        public long getTxSpeed() {
            return txSpeed;
        }
    }

    /**
     * Tells a caller how long a sample takes before the callback fires.
     */
    public long getDuration() {
        return DURATION_MS;
    }

    /**
     * Measures on its own thread and hands the sample to the callback after the window.
     */
    public void start(final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                long rx = TrafficStats.getTotalRxBytes();
                long tx = TrafficStats.getTotalTxBytes();
                try {
                    Thread.sleep(DURATION_MS);
                } catch (InterruptedException e) {
                    return;
                }
                callback.onSampleReady(new TrafficSample(speed(rx, TrafficStats.getTotalRxBytes()),
                        speed(tx, TrafficStats.getTotalTxBytes())));
            }
        }, "TrafficMeter").start();
    }

    /**
     * TrafficStats gives UNSUPPORTED (-1) where it has no counters; that counts as no traffic.
     */
    private static long speed(long before, long after) {
        if (before == TrafficStats.UNSUPPORTED || after == TrafficStats.UNSUPPORTED) {
            return 0L;
        }
        // Bytes over the 3000 ms window are scaled to per second: 6144 bytes gives 6144 * 1000 /
        // 3000 = 2048, which is above the 1024 threshold. A counter that went down gives 0 rather
        // than a negative speed.
        return Math.max(0L, after - before) * 1000L / DURATION_MS;
    }
}
