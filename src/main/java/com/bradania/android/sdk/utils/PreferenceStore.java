/*
 * Holds the SDK's persistent values in the "bradania_sdk" preferences file, which GeofenceManager
 * also writes to. Simple values use typed getters with fixed defaults. Maps and lists go through
 * read and write as Gson JSON, and read gives null for a key never written, which is why most map
 * getters can return null. Writes use apply, so later reads see them at once while the disk write
 * happens in the background. The read-modify-write methods for job origins, job times and the
 * unique id are synchronized on the single instance.
 */
package com.bradania.android.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.bradania.android.sdk.model.LocationData;
import com.bradania.android.sdk.model.TestResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The SDK's stored state and settings, in one SharedPreferences file. Maps and lists are kept as
 * Gson JSON.
 */
public class PreferenceStore {

    public static final String PREFS_NAME = "bradania_sdk";

    /**
     * These strings are the stored keys. Renaming one leaves the old value behind, and the getter
     * falls back to its default.
     */
    private static final String CW_START_TIME = "cw_start_time";
    private static final String TEST_COUNTER = "test_counter";
    private static final String TEST_POINTS = "test_points";
    private static final String UNIQUE_ID = "unique_id";
    private static final String MIN_ACCURACY = "min_accuracy";
    private static final String MAX_VALID_TIME_MS = "max_valid_time_ms";
    private static final String MAX_COLLECTION_TIME_MS = "max_collection_time_ms";
    private static final String BACKGROUND_NETWORK_TESTING = "background_network_testing";
    private static final String LOCATION_ACCURACY = "location_accuracy";
    private static final String LOCATION_MAX_AGE = "location_max_age";
    private static final String JOB_START_LOCATIONS = "job_start_locations";
    private static final String TEST_RESULTS = "test_results";
    private static final String USED_MB = "used_mb";
    private static final String LAST_RESET_TIME = "last_reset_time";
    private static final String SAVED_LOCATIONS = "saved_locations";
    private static final String JOB_TIMES = "job_times";
    private static final String CONFIG_SERVER_URL = "config_server_url";
    private static final String PROBE_CONFIG = "probe_config";
    private static final String ACTIVE_TIMES = "active_times";
    private static final String UNIQUE_ID_HIDDEN = "unique_id_hidden";

    /**
     * TypeTokens keep the generic types, so Gson rebuilds, for example, HashMap<String,
     * LocationData> with LocationData values rather than untyped maps.
     */
    private static final Type LOCATION_MAP = new TypeToken<HashMap<String, LocationData>>() {
    }.getType();
    private static final Type STRING_MAP = new TypeToken<HashMap<String, String>>() {
    }.getType();
    private static final Type LONG_MAP = new TypeToken<HashMap<String, Long>>() {
    }.getType();
    private static final Type RESULTS_MAP = new TypeToken<Map<String, List<TestResult>>>() {
    }.getType();

    private static PreferenceStore instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    private PreferenceStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One store per application object.
     */
    public static synchronized PreferenceStore getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context replaces the instance; otherwise every caller shares
        // one.
        if (instance == null || instance.context != appContext) {
            instance = new PreferenceStore(appContext);
        }
        return instance;
    }

    /**
     * Time of the last CW_START state broadcast.
     */
    public void setCwStartTime(long time) {
        prefs.edit().putLong(CW_START_TIME, time).apply();
    }

    public int getTestCounter() {
        return prefs.getInt(TEST_COUNTER, 0);
    }

    public void setTestCounter(int counter) {
        prefs.edit().putInt(TEST_COUNTER, counter).apply();
    }

    /**
     * The saved test points as a JSON array, or null when none were saved.
     */
    public String getTestPoints() {
        return prefs.getString(TEST_POINTS, null);
    }

    public void setTestPoints(String testPoints) {
        prefs.edit().putString(TEST_POINTS, testPoints).apply();
    }

    /**
     * A random id made on first use and kept from then on.
     */
    public synchronized String getUniqueId() {
        // Synchronized so that two callers in this process cannot each create and save a different
        // id.
        String id = prefs.getString(UNIQUE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(UNIQUE_ID, id).apply();
        }
        return id;
    }

    /**
     * Worst accuracy in metres that the passive service accepts from a stored fix.
     */
    public int getMinAccuracy() {
        return prefs.getInt(MIN_ACCURACY, 100);
    }

    /**
     * Greatest age of a stored fix that the passive service accepts.
     */
    public long getMaxValidTimeMs() {
        return prefs.getLong(MAX_VALID_TIME_MS, 5 * 60 * 1000L);
    }

    /**
     * Longest time a day that the passive service collects, in milliseconds; two hours unless set.
     */
    public long getMaxCollectionTimeMs() {
        return prefs.getLong(MAX_COLLECTION_TIME_MS, 2 * 60 * 60 * 1000L);
    }

    /**
     * Whether the passive measurements may run in the background; on unless switched off.
     */
    public boolean getSettingsBackgroundNetworkTesting() {
        return prefs.getBoolean(BACKGROUND_NETWORK_TESTING, true);
    }

    public void setSettingsBackgroundNetworkTesting(boolean enabled) {
        prefs.edit().putBoolean(BACKGROUND_NETWORK_TESTING, enabled).apply();
    }

    /**
     * Worst accuracy in metres that the probe pass accepts.
     */
    public int getLocationAccuracy() {
        return prefs.getInt(LOCATION_ACCURACY, 100);
    }

    /**
     * Greatest age of a fix in milliseconds that the probe pass accepts.
     */
    public long getLocationMaxAge() {
        return prefs.getLong(LOCATION_MAX_AGE, 5 * 60 * 1000L);
    }

    /**
     * Each job's grid origin, or null when none was saved.
     */
    public HashMap<String, LocationData> getJobStartLocations() {
        return read(JOB_START_LOCATIONS, LOCATION_MAP);
    }

    public synchronized void saveJobStartLocation(String jobId, Location location) {
        // Reads, changes and writes the whole map in one synchronized step, so two jobs saving at
        // once do not drop each other's entry.
        HashMap<String, LocationData> map = getJobStartLocations();
        if (map == null) {
            map = new HashMap<>();
        }
        map.put(jobId, LocationData.fromLocation(location));
        write(JOB_START_LOCATIONS, map);
    }

    /**
     * Forgets the job's grid origin, so the next fix inside a test area sets a new one.
     */
    public synchronized void clearJobGeofence(String jobId) {
        HashMap<String, LocationData> map = getJobStartLocations();
        // Writes only when the job had an origin, so clearing an unknown job leaves the file
        // untouched.
        if (map != null && map.remove(jobId) != null) {
            write(JOB_START_LOCATIONS, map);
        }
    }

    /**
     * Each job's results, or null when none were saved.
     */
    public Map<String, List<TestResult>> getTestResults() {
        return read(TEST_RESULTS, RESULTS_MAP);
    }

    public void saveTestResults(Map<String, List<TestResult>> testResults) {
        write(TEST_RESULTS, testResults);
    }

    /**
     * Mobile data used by tests since the last reset, in MB.
     */
    public float getUsedMb() {
        return prefs.getFloat(USED_MB, 0f);
    }

    public void saveUsedMb(float usedMb) {
        prefs.edit().putFloat(USED_MB, usedMb).apply();
    }

    public long getLastResetTime() {
        return prefs.getLong(LAST_RESET_TIME, 0L);
    }

    public void saveLastResetTime(long time) {
        prefs.edit().putLong(LAST_RESET_TIME, time).apply();
    }

    /**
     * Each job's last test position as "lat|lon", or null when none were saved.
     */
    public HashMap<String, String> getSavedLocations() {
        return read(SAVED_LOCATIONS, STRING_MAP);
    }

    public void saveLocations(HashMap<String, String> locations) {
        write(SAVED_LOCATIONS, locations);
    }

    /**
     * The job's last test position as {latitude, longitude}, or null.
     */
    public Double[] getLastPosition(String jobId) {
        HashMap<String, String> locations = getSavedLocations();
        String position = locations != null ? locations.get(jobId) : null;
        if (position == null) {
            return null;
        }
        // "45.1|7.6" gives {45.1, 7.6}. The bar is escaped because split takes a regex.
        String[] parts = position.split("\\|");
        return new Double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    /**
     * Marks now as the job's last run.
     */
    public synchronized void resetJobTimer(String jobId) {
        HashMap<String, Long> times = read(JOB_TIMES, LONG_MAP);
        if (times == null) {
            times = new HashMap<>();
        }
        // Stores wall-clock milliseconds, the value getLastJobTime returns.
        times.put(jobId, System.currentTimeMillis());
        write(JOB_TIMES, times);
    }

    /**
     * Time of the job's last run, 0 when it never ran.
     */
    public long getLastJobTime(String jobId) {
        HashMap<String, Long> times = read(JOB_TIMES, LONG_MAP);
        Long time = times != null ? times.get(jobId) : null;
        return time != null ? time : 0L;
    }

    /**
     * Base URL of the config server.
     */
    public String getConfigServerUrl() {
        // The default applies until setConfigServerUrl stores another URL; ConfigLoader appends
        // the config path to it.
        return prefs.getString(CONFIG_SERVER_URL, "http://localhost:8081");
    }

    public void setConfigServerUrl(String url) {
        prefs.edit().putString(CONFIG_SERVER_URL, url).apply();
    }

    /**
     * The last good probe config as JSON, or null.
     */
    public String getProbeConfig() {
        return prefs.getString(PROBE_CONFIG, null);
    }

    public void saveProbeConfig(String json) {
        prefs.edit().putString(PROBE_CONFIG, json).apply();
    }

    /**
     * ActiveTimeTracker's milliseconds per day and key; empty when none were saved.
     */
    public HashMap<String, Long> getActiveTimes() {
        HashMap<String, Long> times = read(ACTIVE_TIMES, LONG_MAP);
        // Unlike the other map getters this one never returns null. The empty map is new on each
        // call and is stored only by saveActiveTimes.
        return times != null ? times : new HashMap<String, Long>();
    }

    public void saveActiveTimes(HashMap<String, Long> times) {
        write(ACTIVE_TIMES, times);
    }

    /**
     * The user's privacy setting: while it is on, samples carry no unique id.
     */
    public boolean isUniqueIdHidden() {
        return prefs.getBoolean(UNIQUE_ID_HIDDEN, false);
    }

    public void setUniqueIdHidden(boolean hidden) {
        prefs.edit().putBoolean(UNIQUE_ID_HIDDEN, hidden).apply();
    }

    private <T> T read(String key, Type type) {
        // getString gives null for a missing key, and Gson returns null for null input; that is
        // where the getters' null comes from.
        return gson.fromJson(prefs.getString(key, null), type);
    }

    private void write(String key, Object value) {
        // The whole value is rewritten on each call; a stored map is never updated in part.
        prefs.edit().putString(key, gson.toJson(value)).apply();
    }
}
