/*
 * Per-app ping settings whose only value, the traffic-check interval, may be null.
 */
package com.bradania.android.sdk.model.config;

/**
 * A host app's ping settings for the passive service.
 */
public class PingConfig {
    private Long intervalSec;

    /**
     * Seconds between traffic checks, or null for the service's default.
     */
    public Long getIntervalSec() {
        return intervalSec;
    }
}
