/*
 * Wraps LocationManager for the SDK's location needs. Every path that reads providers checks
 * permission first and returns null or calls onFailed instead of throwing. getLocation turns the
 * callback-based request into a blocking call with a latch; requestLocation uses the same request
 * without a cancel signal. getDbLocation reads no provider but a stored sample for the current
 * Wi-Fi network. toJson gives the same LocationData JSON form that getDbLocation parses back.
 */
package com.bradania.android.sdk.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.core.os.CancellationSignal;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LogEntry;
import com.bradania.android.sdk.model.LocationData;
import com.bradania.android.sdk.tools.location.LocationListener;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Location through Android's LocationManager: permission and setting checks, last known and
 * single fresh fixes, and the fix stored with the samples taken on the current Wi-Fi network.
 */
public final class LocationHelper {

    private LocationHelper() {
    }

    public static boolean isLocationPermissionGranted(Context context) {
        // Either fine or coarse permission counts as granted.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isLocationEnabled(Context context) {
        return LocationManagerCompat.isLocationEnabled(locationManager(context));
    }

    /**
     * A fix is valid when it has an accuracy of at most maxAccuracy metres and is at most
     * maxAgeMs old.
     */
    public static boolean isLocationValid(Location location, int maxAccuracy, long maxAgeMs) {
        // With maxAccuracy 100 and maxAgeMs 300000, a 50 m fix taken 2 minutes ago is valid. A fix
        // without any accuracy value never is.
        return location != null && location.hasAccuracy() && location.getAccuracy() <= maxAccuracy
                && System.currentTimeMillis() - location.getTime() <= maxAgeMs;
    }

    /**
     * The newest last known fix of the network and passive providers, and of GPS when withGps is
     * set; null without one or without permission.
     */
    public static Location getLastLocation(Context context, boolean withGps) {
        if (!isLocationPermissionGranted(context)) {
            return null;
        }
        LocationManager lm = locationManager(context);
        Location best = null;
        // The winner is chosen by fix time, not by list order. On equal times the earlier provider
        // wins, because only a strictly newer fix replaces best.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER}) {
            if (!withGps && provider.equals(LocationManager.GPS_PROVIDER)) {
                continue;
            }
            Location location = lm.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }

    /**
     * The location of the newest stored passive sample taken on the Wi-Fi network (BSSID) the
     * device is on now; null when not on Wi-Fi or none was stored there. Runs a database query, so
     * call it off the main thread.
     */
    public static Location getDbLocation(Context context) {
        String bssid = SdkUtils.getWifiBssid(context);
        if (bssid == null) {
            return null;
        }
        LogEntry entry = AppDatabase.getInstance(context).logDao()
                .findLatest("logPassive", "%\"WifiBssid\":\"" + bssid + "\"%");
        if (entry == null) {
            return null;
        }
        try {
            // A sample without a Location object throws JSONException and gives null.
            String location = new JSONObject(entry.data).getJSONObject("Location").toString();
            return new Gson().fromJson(location, LocationData.class).toLocation();
        } catch (JSONException e) {
            EDebug.l(e);
            return null;
        }
    }

    /**
     * Waits up to timeoutMs for one fresh fix; null when none came. Blocks, so call it off the
     * main thread.
     */
    public static Location getLocation(Context context, long timeoutMs) {
        final Location[] result = new Location[1];
        // Both a fix and a failure release the latch, so an immediate failure returns null at once
        // instead of waiting out timeoutMs. The latch also makes the other thread's write to
        // result visible here.
        final CountDownLatch latch = new CountDownLatch(1);
        CancellationSignal signal = new CancellationSignal();
        request(context, signal, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                result[0] = location;
                latch.countDown();
            }

            @Override
            public void onFailed(String message) {
                EDebug.l("LocationHelper::getLocation(): " + message);
                latch.countDown();
            }
        });
        try {
            latch.await(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns whatever arrived, usually null.
            Thread.currentThread().interrupt();
        }
        // Cancels a request still pending after a timeout. result has already been read, so a
        // later fix would be lost anyway.
        signal.cancel();
        return result[0];
    }

    /**
     * Asks for one fresh fix from GPS, or from the network when GPS is off; the listener gets it
     * or the reason there is none.
     */
    public static void requestLocation(Context context, LocationListener listener) {
        request(context, null, listener);
    }

    /**
     * The fix as a JSON object of LocationData's fields; null for no fix.
     */
    public static JSONObject toJson(Location location) throws JSONException {
        if (location == null) {
            return null;
        }
        // Goes through Gson, so the keys are LocationData's field names.
        return new JSONObject(new Gson().toJson(LocationData.fromLocation(location)));
    }

    private static void request(Context context, CancellationSignal signal, final LocationListener listener) {
        if (!isLocationPermissionGranted(context)) {
            listener.onFailed("location permission not granted");
            return;
        }
        LocationManager lm = locationManager(context);
        final String provider;
        // GPS is preferred whenever it is enabled, then network; the passive provider is never
        // used here.
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            provider = LocationManager.GPS_PROVIDER;
        } else if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            provider = LocationManager.NETWORK_PROVIDER;
        } else {
            listener.onFailed("no location provider enabled");
            return;
        }
        // Runnable::run hands the result over on the thread that delivers it. A null location
        // means the provider gave no fix.
        LocationManagerCompat.getCurrentLocation(lm, provider, signal, Runnable::run, location -> {
            if (location != null) {
                listener.onLocationChanged(location);
            } else {
                listener.onFailed("no fix from " + provider);
            }
        });
    }

    private static LocationManager locationManager(Context context) {
        return context.getApplicationContext().getSystemService(LocationManager.class);
    }
}
