/*
 * Creates LocationTask instances and gives each the application context, so a task kept around
 * does not keep the caller's activity alive.
 */
package com.bradania.android.sdk.tools.location;

import android.content.Context;

/**
 * Makes the location tasks the SDK runs.
 */
public final class LocationProvider {

    private LocationProvider() {
    }

    /**
     * A task that receives passive location updates; the name tags it in the log.
     */
    public static LocationTask create(Context context, String name) {
        return new LocationTask(context.getApplicationContext(), name);
    }
}
