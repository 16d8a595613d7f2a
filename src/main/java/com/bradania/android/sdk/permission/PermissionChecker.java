/*
 * Reads and writes two flags in the SDK's shared preferences file and checks one runtime
 * permission; every getInstance returns a new checker, and all of them share the same stored
 * values.
 */
package com.bradania.android.sdk.permission;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.bradania.android.sdk.utils.PreferenceStore;

/**
 * The host app's choices for the SDK: whether the SDK may use the device's location at all (the
 * SDK's own permission, off until granted) and whether tests run only on Wi-Fi; outdoor detection
 * runs during tests when the app holds the fine location permission.
 */
public class PermissionChecker {

    private static final String PERMISSION_GRANTED = "sdk_permission_granted";
    private static final String WIFI_ONLY = "tests_with_wifi_only";

    private final Context context;
    private final SharedPreferences prefs;

    private PermissionChecker(Context context) {
        this.context = context.getApplicationContext();
        // The application context keeps an activity from being held, and the file name is shared
        // with PreferenceStore, so both see the same stored keys.
        prefs = context.getApplicationContext().getSharedPreferences(PreferenceStore.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static PermissionChecker getInstance(Context context) {
        return new PermissionChecker(context);
    }

    public boolean isPermissionGranted() {
        return prefs.getBoolean(PERMISSION_GRANTED, false);
    }

    public void setPermissionGranted(boolean granted) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following isPermissionGranted already sees the new value.
        prefs.edit().putBoolean(PERMISSION_GRANTED, granted).apply();
    }

    public boolean isTestsWithWifiConnectionOnly() {
        // False when never set, so tests may use any connection by default.
        return prefs.getBoolean(WIFI_ONLY, false);
    }

    public void setTestsWithWifiConnectionOnly(boolean wifiOnly) {
        prefs.edit().putBoolean(WIFI_ONLY, wifiOnly).apply();
    }

    public boolean isOutdoorDetectionAllowed() {
        // OutdoorDetector reads the satellite status, which needs the fine location permission.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }
}
