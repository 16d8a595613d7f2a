package com.bradania.android.sdk.model.config;

import android.content.Context;

import java.util.Map;

/**
 * Limits of the passive measurements service, in seconds. An entry of "apps" (by package name)
 * replaces the values it sets for that host app.
 */
public class PassiveSettings {
    private Long serviceLivingTimeSec;
    private Long serviceLivingTimeInChargingSec;
    private Long timeoutSec;
    private Map<String, PassiveSettings> apps;
    private Map<String, PingConfig> pingConfigs;

    /**
     * How long the service runs; 540 when unset.
     */
    public long getServiceLivingTimeSec(Context context) {
        final PassiveSettings app = forApp(context);
        return pick(app != null ? app.serviceLivingTimeSec : null, serviceLivingTimeSec, 540L);
    }

    /**
     * How long the service runs while the phone charges; 540 when unset.
     */
    public long getServiceLivingTimeInChargingSec(Context context) {
        final PassiveSettings app = forApp(context);
        return pick(app != null ? app.serviceLivingTimeInChargingSec : null, serviceLivingTimeInChargingSec, 540L);
    }

    /**
     * 30 when unset.
     */
    public long getTimeoutSec(Context context) {
        final PassiveSettings app = forApp(context);
        return pick(app != null ? app.timeoutSec : null, timeoutSec, 30L);
    }

    /**
     * The ping settings of that host app, or null.
     */
    public PingConfig getPingConfig(String packageName) {
        return pingConfigs != null ? pingConfigs.get(packageName) : null;
    }

    private PassiveSettings forApp(Context context) {
        return apps != null ? apps.get(context.getPackageName()) : null;
    }

    private static long pick(Long appValue, Long value, long defaultValue) {
        if (appValue != null) {
            return appValue;
        }
        return value != null ? value : defaultValue;
    }
}
