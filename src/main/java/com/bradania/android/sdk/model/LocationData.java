/*
 * Gson-friendly copy of a Location: fromLocation keeps provider, position, accuracy and fix time,
 * and toLocation rebuilds a Location from them, as ConfigWorker does with its LOCATION_KEY input.
 */
package com.bradania.android.sdk.model;

import android.location.Location;

/**
 * A location as plain fields, so Gson can write and read it.
 */
public class LocationData {
    public String provider;
    public double latitude;
    public double longitude;
    /** Metres; null when the fix had no accuracy. */
    public Float accuracy;
    /** Wall-clock time of the fix in milliseconds. */
    public long time;

    public static LocationData fromLocation(Location location) {
        LocationData data = new LocationData();
        data.provider = location.getProvider();
        data.latitude = location.getLatitude();
        data.longitude = location.getLongitude();
        // Boxing into Float lets "no accuracy" survive the round trip: toLocation then skips
        // setAccuracy and the result reports hasAccuracy false.
        data.accuracy = location.hasAccuracy() ? location.getAccuracy() : null;
        data.time = location.getTime();
        return data;
    }

    public Location toLocation() {
        // Altitude, speed, bearing and other Location values are not carried, so the rebuilt
        // location lacks them.
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        if (accuracy != null) {
            location.setAccuracy(accuracy);
        }
        location.setTime(time);
        return location;
    }
}
