/*
 * Turns SDK events into single log lines. Each logEvent variant names the event, either the enum
 * name or "SAMPLE_" plus the source name. send adds the host app's package and the optional data.
 * One instance, created when the class loads, serves every caller.
 */
package com.bradania.android.sdk.utils;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.model.SampleType;

/**
 * The SDK's analytics events. Stand-in for the analytics backend: each event goes to EDebug's log
 * as "Analytics::<event> | <package>[ | <data>]".
 */
public class Analytics {

    public enum EventType {
        GEOFENCE_ON_RECEIVE_EVENT,
        GEOFENCE_REQUEST_START_CONFIG_WORKER,
        LOG_PM_BACKUP_RESULT,
        PASSIVE_SERVICE_START,
        PASSIVE_SERVICE_FORCE_REQUEST_LOCATION,
        PASSIVE_SERVICE_REACH_MAX_COLLECTION_TIME,
        PASSIVE_SERVICE_ON_DESTROY
    }

    private static final Analytics INSTANCE = new Analytics();

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public void logEvent(Context context, EventType type) {
        send(context, type.name(), null);
    }

    public void logEvent(Context context, EventType type, String data) {
        send(context, type.name(), data);
    }

    /**
     * Counts one sample stored from that source.
     */
    public void logEvent(Context context, SampleType.Source source) {
        send(context, "SAMPLE_" + source.name(), null);
    }

    /**
     * PASSIVE_SERVICE_START with data "x" in package "a.b" logs "Analytics::PASSIVE_SERVICE_START
     * | a.b | x".
     */
    private void send(Context context, String event, String data) {
        EDebug.l("Analytics::" + event + " | " + context.getPackageName() + (data != null ? " | " + data : ""));
    }
}
