/*
 * Passive-service settings from the config, where each boxed value stays null when unset and its
 * getter then returns a built-in default, plus per-app ping settings keyed by package name.
 */
package com.bradania.android.sdk.model.config;

import android.content.Context;

import java.util.Map;

/**
 * Limits of the passive measurements service, in seconds.
 */
public class PassiveSettings {
    private Long serviceLivingTimeSec;
    private Long serviceLivingTimeInChargingSec;
    private Long timeoutSec;
    private Map<String, PingConfig> pingConfigs;

    /**
     * How long the service runs; 540 when unset.
     */
    public long getServiceLivingTimeSec(Context context) {
        // Example: with serviceLivingTimeSec null this returns 540; a configured 0 is returned as
        // 0, not replaced.
        return serviceLivingTimeSec != null ? serviceLivingTimeSec : 540L;
    }

    /**
     * How long the service runs while the phone charges; 540 when unset.
     */
    public long getServiceLivingTimeInChargingSec(Context context) {
        return serviceLivingTimeInChargingSec != null ? serviceLivingTimeInChargingSec : 540L;
    }

    /**
     * 30 when unset.
     */
    public long getTimeoutSec(Context context) {
        return timeoutSec != null ? timeoutSec : 30L;
    }

    /**
     * The ping settings of that host app, or null.
     */
    public PingConfig getPingConfig(String packageName) {
        // Null both when no map was given and when the package has no entry.
        return pingConfigs != null ? pingConfigs.get(packageName) : null;
    }
}
