/*
 * Wraps one passive LocationManager registration. requestUpdates keeps the system listener it
 * registers, and stop removes that same object, so both calls must go to the same task. The
 * caller's listener is called on the main thread.
 */
package com.bradania.android.sdk.tools.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.utils.LocationHelper;

/**
 * Passive location updates through Android's LocationManager: fixes that other apps or the system
 * asked for, delivered on the main thread without making the device look for a position itself.
 */
public class LocationTask {

    private final Context context;
    private final String name;
    private android.location.LocationListener updates;

    LocationTask(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    /**
     * Delivers each passive fix, at most one per minTimeMs, to the listener until stop; without
     * location permission the listener gets onFailed instead.
     */
    public void requestUpdates(long minTimeMs, final LocationListener listener) {
        // Without permission the listener is told at once and nothing is registered, so a later
        // stop has nothing to remove.
        if (!LocationHelper.isLocationPermissionGranted(context)) {
            listener.onFailed(name + ": location permission not granted");
            return;
        }
        updates = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        // A minimum distance of 0 leaves minTimeMs as the only limit on how often fixes arrive.
        locationManager().requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, minTimeMs, 0f, updates, Looper.getMainLooper());
        EDebug.l("LocationTask::requestUpdates(): " + name + " every " + minTimeMs + " ms");
    }

    public void stop() {
        // A second stop, or a stop before any request, does nothing because updates is null then.
        if (updates != null) {
            locationManager().removeUpdates(updates);
            updates = null;
        }
    }

    private LocationManager locationManager() {
        return context.getSystemService(LocationManager.class);
    }
}
