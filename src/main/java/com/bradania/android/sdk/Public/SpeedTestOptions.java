/*
 * Mutable, serializable settings of one speed test: thread count, per-direction duration and
 * whether packet loss is also measured; callers set the public fields directly.
 */
package com.bradania.android.sdk.Public;

import java.io.Serializable;

/**
 * How a speed test is run.
 */
public class SpeedTestOptions implements Serializable {

    private static final long serialVersionUID = 0L;

    /** Parallel connections per direction. */
    public int threads;
    /** Length of each direction in seconds. */
    public int durationSec;
    /** Whether a packet-loss test runs as well. */
    public boolean packetLoss;

    /**
     * Leaves all fields at their Java defaults: 0 threads, 0 seconds and no packet-loss test.
     */
    public SpeedTestOptions() {
    }

    /**
     * Field-by-field copy, so later changes to either object do not reach the other.
     */
    public SpeedTestOptions(SpeedTestOptions options) {
        threads = options.threads;
        durationSec = options.durationSec;
        packetLoss = options.packetLoss;
    }

    @Override
    public String toString() {
        return "SpeedTestOptions{threads=" + threads + ", durationSec=" + durationSec + ", packetLoss=" + packetLoss + "}";
    }
}
