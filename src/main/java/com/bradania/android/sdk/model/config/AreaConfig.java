/*
 * Circular area read from the config, exposed only through getters; IgnoreArea reuses it
 * unchanged.
 */
package com.bradania.android.sdk.model.config;

/**
 * A circle: centre in degrees, radius in meters.
 */
public class AreaConfig {
    private double latitude;
    private double longitude;
    private float radius;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }
}
