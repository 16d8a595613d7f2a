/*
 * Keeps up to two circular geofences around fixes the caller supplies, with Play services
 * reporting their transitions. Both public register methods build a CircleGeofence from the fix
 * and hand it to register. register first saves the circle as JSON under "geofence_<id>" and then
 * asks the GeofencingClient to add it. isInsideBigGeofence reads that saved copy back and measures
 * the distance itself, so it answers from the last circle passed to register whether or not Play
 * services accepted it. Instances hold only the application context; all state lives in the shared
 * preferences file.
 */
package com.bradania.android.sdk.probe;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import com.bradania.android.sdk.BroadcastReceivers.GeofenceBroadcastReceiver;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.model.config.CircleGeofence;
import com.bradania.android.sdk.utils.PreferenceStore;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

/**
 * Registers the two geofences with Play services' GeofencingClient, both reported to
 * GeofenceBroadcastReceiver: "MainArea", a small circle whose exit starts a test, and "BigArea", a
 * wide one that brings the main area back when the device settles elsewhere. Each registered circle
 * is kept in the SDK's preferences.
 */
public class GeofenceManager {

    /**
     * Each id is both the Play services request id and the suffix of the preferences key, so
     * registering an id again replaces its earlier circle in both places.
     */
    public static final String ACTIVE_ID = "MainArea";
    public static final String BIG_ID = "BigArea";
    private static final float ACTIVE_RADIUS_M = 300f;
    private static final float BIG_RADIUS_M = 3000f;
    /**
     * 5 * 60 * 1000 = 300000 ms, so a DWELL transition is reported only after the device stays
     * inside a circle that long.
     */
    private static final int LOITERING_DELAY_MS = 5 * 60 * 1000;

    private final Context context;

    public GeofenceManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void registerActiveGeofence(Location location) {
        register(new CircleGeofence(ACTIVE_ID, location.getLatitude(), location.getLongitude(), ACTIVE_RADIUS_M));
    }

    public void registerBigGeofence(Location location) {
        register(new CircleGeofence(BIG_ID, location.getLatitude(), location.getLongitude(), BIG_RADIUS_M));
    }

    /**
     * Whether the location is inside the last registered big geofence; false when there is none.
     */
    public boolean isInsideBigGeofence(Context context, Location location) {
        final String json = prefs(context).getString(key(BIG_ID), null);
        if (json == null) {
            return false;
        }
        final CircleGeofence big = new Gson().fromJson(json, CircleGeofence.class);
        final float[] results = new float[1];
        // distanceBetween puts the distance in metres in results[0]. A device 2500 m from the
        // centre of the 3000 m circle is inside; one exactly 3000 m away is not, because the test
        // is strict.
        Location.distanceBetween(big.getLatitude(), big.getLongitude(), location.getLatitude(),
                location.getLongitude(), results);
        return results[0] < big.getRadius();
    }

    /**
     * Replaces the geofence of the same id. Play services answers later; a failure is logged.
     */
    private void register(CircleGeofence circle) {
        EDebug.l("GeofenceManager::register(): " + circle);
        // The circle is saved before the Play services call, and apply updates the in-memory
        // preferences at once, so isInsideBigGeofence sees the new circle straight away.
        prefs(context).edit().putString(key(circle.getId()), new Gson().toJson(circle)).apply();
        final Geofence geofence = new Geofence.Builder()
                .setRequestId(circle.getId())
                .setCircularRegion(circle.getLatitude(), circle.getLongitude(), circle.getRadius())
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setLoiteringDelay(LOITERING_DELAY_MS)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT
                        | Geofence.GEOFENCE_TRANSITION_DWELL)
                .build();
        // With INITIAL_TRIGGER_DWELL, a device already inside when the circle is added is reported
        // by DWELL after the loitering delay rather than by an immediate ENTER.
        final GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL)
                .addGeofence(geofence)
                .build();
        // Both ids use the same request code and intent, so they share one PendingIntent, which
        // FLAG_UPDATE_CURRENT reuses. It must be mutable because Play services adds the geofencing
        // event to the intent it delivers.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, GeofenceBroadcastReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        try {
            // The add completes asynchronously and only failures are logged. The catch covers
            // errors thrown synchronously, such as a SecurityException when location permission is
            // missing.
            LocationServices.getGeofencingClient(context).addGeofences(request, pendingIntent)
                    .addOnFailureListener(e -> EDebug.l(e, "GeofenceManager: " + circle.getId() + " not registered"));
        } catch (RuntimeException e) {
            EDebug.l(e, "GeofenceManager: " + circle.getId() + " not registered");
        }
    }

    private static String key(String id) {
        return "geofence_" + id;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PreferenceStore.PREFS_NAME, Context.MODE_PRIVATE);
    }
}
