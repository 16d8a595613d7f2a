/*
 * Gathers small stateless helpers that the SDK calls from many places. It sends in-app state
 * broadcasts, which ActivityModule listens for, and reads Wi-Fi, battery and debug state from the
 * system. It keeps two boolean switches in the SharedPreferences file that PreferenceStore also
 * uses, checks and schedules ConfigWorker runs through WorkManager, and packs sample JSON in place
 * before storage. Every read goes back to the system or the preferences file, so results can
 * change between calls.
 */
package com.bradania.android.sdk.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Workers.ConfigWorker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * Small helpers shared by the SDK: state broadcasts, connection state, switches and JSON packing.
 */
public final class SdkUtils {

    /**
     * Senders and receivers of state broadcasts share this action; ActivityModule registers for it
     * and reads the "state" extra.
     */
    public static final String STATE_ACTION = "com.bradania.android.sdk.STATE";

    private static final String SAMPLE_LOG = "sample_log";
    private static final String TEST_COUNTER_ENABLED = "test_counter_enabled";
    /**
     * Serves as both the unique work name and the tag, so one string names the single pending
     * one-time config run.
     */
    private static final String CONFIG_ONE_TIME = "CONFIG_COMMAND_WORKER_ONE_TIME";

    private SdkUtils() {
    }

    /**
     * Sends the bundle's extras as a STATE broadcast that only this app's receivers get.
     */
    public static void sendStateBroadcast(Context context, Bundle bundle) {
        Intent intent = new Intent(STATE_ACTION);
        // Setting the package makes the broadcast explicit to this app, which matches the
        // not-exported receiver that ActivityModule registers.
        intent.setPackage(context.getPackageName());
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    public static boolean isConnectedWifi(Context context) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // Null capabilities count as not on Wi-Fi. A network that lists several transports counts
        // when Wi-Fi is one of them.
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * The BSSID of the Wi-Fi network in use, or null when not on Wi-Fi.
     */
    public static String getWifiBssid(Context context) {
        // Checking the active transport first means no BSSID is read while traffic goes over
        // another network.
        if (!isConnectedWifi(context)) {
            return null;
        }
        WifiInfo info = context.getApplicationContext().getSystemService(WifiManager.class).getConnectionInfo();
        return info != null ? info.getBSSID() : null;
    }

    /**
     * Sleeps; an interrupt ends the sleep early and stays set for the caller to see.
     */
    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static String getOsName() {
        return "Android";
    }

    /**
     * True when the host app is built debuggable.
     */
    public static boolean isDebugMode(Context context) {
        // Masking with FLAG_DEBUGGABLE ignores every other application flag, so the result follows
        // the host app's debuggable setting.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Whether samples are put into the state broadcasts as well.
     */
    public static boolean isSampleLogEnabled(Context context) {
        // A missing key reads as false, so sample logging stays off until setSampleLogEnabled is
        // called with true.
        return prefs(context).getBoolean(SAMPLE_LOG, false);
    }

    public static void setSampleLogEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(SAMPLE_LOG, enabled).apply();
    }

    /**
     * Whether geofence-started tests are counted in PreferenceStore's test counter.
     */
    public static boolean isTestCounterEnabled(Context context) {
        return prefs(context).getBoolean(TEST_COUNTER_ENABLED, false);
    }

    public static void setTestCounterEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(TEST_COUNTER_ENABLED, enabled).apply();
    }

    /**
     * Null when the battery state is unknown.
     */
    public static Boolean isPhonePlugged(Context context) {
        // Passing a null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent and
        // registers nothing, so there is nothing to unregister.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return null;
        }
        // EXTRA_PLUGGED is 0 when running on battery and a nonzero source value otherwise, so any
        // power source counts as plugged.
        return battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /**
     * True when one-time work with this tag waits or runs, or periodic work with this tag runs
     * (periodic work always waits for its next period).
     */
    public static boolean isWorkScheduled(Context context, String tag) {
        try {
            for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag(tag).get()) {
                // Here && binds tighter than ||. A periodic request that waits for its next period
                // is ENQUEUED with periodicity info, so it gives false; a one-time ENQUEUED or
                // BLOCKED request gives true. Errors from the blocking get() are logged and end in
                // false.
                if (info.getState() == WorkInfo.State.RUNNING
                        || !info.getState().isFinished() && info.getPeriodicityInfo() == null) {
                    return true;
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
        return false;
    }

    /**
     * Runs the probe pass once more after the delay, replacing a pending one-time run.
     */
    public static void scheduleConfigUpdate(Context context, long delayMs) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ConfigWorker.class)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .addTag(CONFIG_ONE_TIME)
                .build();
        // REPLACE cancels a one-time run still waiting under this name. Calling with 60000 ms and
        // again 10 s later leaves one run, about 60 s after the second call.
        WorkManager.getInstance(context).enqueueUniqueWork(CONFIG_ONE_TIME, ExistingWorkPolicy.REPLACE, request);
    }

    /**
     * The SDK's name and version, as the config server knows this client.
     */
    public static String getClientId() {
        return "SProbeSDK-4.2.215-test";
    }

    /**
     * Same as getClientId.
     */
    public static String getConfigSource() {
        return getClientId();
    }

    /**
     * Packs a sample for storage: drops null values, empty strings, empty objects and empty
     * arrays at any depth. Returns the same object.
     */
    public static JSONObject packJson(JSONObject json) throws JSONException {
        // keys.remove() deletes the current key from json during the loop. isEmpty packs nested
        // objects and arrays first, so a child that becomes empty is dropped too. Example:
        // {"a":"","b":{"c":null},"d":[{},1]} becomes {"d":[1]}; 0 and false are kept.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            if (isEmpty(json.get(keys.next()))) {
                keys.remove();
            }
        }
        return json;
    }

    private static boolean isEmpty(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return packJson((JSONObject) value).length() == 0;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            // Walking backwards means that removing index i never shifts an index still to be
            // visited.
            for (int i = array.length() - 1; i >= 0; i--) {
                if (isEmpty(array.get(i))) {
                    array.remove(i);
                }
            }
            return array.length() == 0;
        }
        // Among leaf values only JSONObject.NULL and the empty string count as empty; numbers,
        // booleans and whitespace strings stay.
        return value == JSONObject.NULL || "".equals(value);
    }

    private static SharedPreferences prefs(Context context) {
        // This is the same file PreferenceStore writes, so the switch keys must not clash with its
        // keys.
        return context.getSharedPreferences(PreferenceStore.PREFS_NAME, Context.MODE_PRIVATE);
    }
}
