/*
 * Immutable named circle that getters expose in full; toString prints every field.
 */
package com.bradania.android.sdk.model.config;

/**
 * A named circle: centre in degrees, radius in meters.
 */
public class CircleGeofence {
    private final String id;
    private final double latitude;
    private final double longitude;
    private final float radius;

    /**
     * All four values are stored as given: the id is not checked, and a radius of 0 or less is
     * kept as is.
     */
    public CircleGeofence(String id, double latitude, double longitude, float radius) {
        this.id = id;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    @Override
    public String toString() {
        return "CircleGeofence{id=" + id + ", latitude=" + latitude + ", longitude=" + longitude
                + ", radius=" + radius + "}";
    }
}
