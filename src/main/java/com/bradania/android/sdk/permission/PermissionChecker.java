package com.bradania.android.sdk.permission;

import android.content.Context;
import android.content.SharedPreferences;

import com.bradania.android.sdk.utils.PreferenceStore;

/**
 * The host app's choices for the SDK: whether the SDK may use the device's location at all (the
 * SDK's own permission, off until granted), whether tests run only on Wi-Fi, and whether outdoor
 * detection may run during tests.
 */
public class PermissionChecker {

    private static final String PERMISSION_GRANTED = "sdk_permission_granted";
    private static final String WIFI_ONLY = "tests_with_wifi_only";
    private static final String OUTDOOR_DETECTION = "outdoor_detection_allowed";

    private final SharedPreferences prefs;

    private PermissionChecker(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PreferenceStore.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static PermissionChecker getInstance(Context context) {
        return new PermissionChecker(context);
    }

    public boolean isPermissionGranted() {
        return prefs.getBoolean(PERMISSION_GRANTED, false);
    }

    public void setPermissionGranted(boolean granted) {
        prefs.edit().putBoolean(PERMISSION_GRANTED, granted).apply();
    }

    public boolean isTestsWithWifiConnectionOnly() {
        return prefs.getBoolean(WIFI_ONLY, false);
    }

    public void setTestsWithWifiConnectionOnly(boolean wifiOnly) {
        prefs.edit().putBoolean(WIFI_ONLY, wifiOnly).apply();
    }

    public boolean isOutdoorDetectionAllowed() {
        return prefs.getBoolean(OUTDOOR_DETECTION, false);
    }
}
