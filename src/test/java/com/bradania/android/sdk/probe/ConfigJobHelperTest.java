/*
 * Runs ConfigJobHelper's probe pass under Robolectric against a local ConfigServer that serves the
 * JSON read from stubs/probe-config.json, then checks what the pass leaves in PreferenceStore, the
 * database and WorkManager. setUp loads the config and keeps a reference to its first job. Each
 * test edits that job in place, seeds the store, and only then calls serve(), because the server
 * is built from the config as it stands at that moment. pass() runs one initProbe on a worker
 * thread and reports whether the exit listener fired. results() and commands() read back what was
 * stored for "city-grid".
 */
package com.bradania.android.sdk.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.model.TestResult;
import com.bradania.android.sdk.utils.PreferenceStore;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.testing.TestWorkApplication;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import stubs.ConfigServer;

/**
 * The probe pass with stubs/probe-config.json's job "city-grid" (test area around 38.72,-9.14,
 * grid 500 m, commands ping-wifi and ping-mobile), served by the stand-in config server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestWorkApplication.class)
public class ConfigJobHelperTest {

    /**
     * One hour in milliseconds, used to backdate seeded results and the data-limit reset time.
     */
    private static final long HOUR = 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Tests seed this store before a pass and read it afterwards, so every assertion depends on
     * the pass writing through the same store.
     */
    private final PreferenceStore store = PreferenceStore.getInstance(app);
    private JSONObject config;
    /**
     * A live reference into config, so put and remove on job change what serve() later serialises.
     */
    private JSONObject job;
    private ConfigServer server;

    @Before
    public void setUp() throws Exception {
        // Resolved against the working directory, so the tests must run from a directory that
        // contains stubs/.
        config = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/probe-config.json")), "UTF-8"));
        // JSONObject.put returns the object it was called on, so job is the first job itself with
        // hourFrequency set to 0; tests that need another value overwrite it before serve().
        job = config.getJSONArray("jobs").getJSONObject(0).put("hourFrequency", 0);
        // Wi-Fi is the default transport; the data-limit test switches to cellular.
        network(NetworkCapabilities.TRANSPORT_WIFI);
    }

    @After
    public void tearDown() {
        // server is null when a test never called serve(); serve() also calls this to close the
        // previous server before starting a new one.
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void periodicConfigWorkerRunsThePassAtAFreshFix() throws Exception {
        // Serving first stores the config URL before the worker reads it.
        serve();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(at(38.72, -9.14));
        // Clears earlier starts so that getNextStartedService below returns the service this pass
        // started.
        shadowOf(app).clearStartedServices();
        WorkManager wm = WorkManager.getInstance(app);
        // get(0) expects the periodic unique work to be enqueued already when the test starts.
        UUID id = wm.getWorkInfosForUniqueWork(BaseApplication.CONFIG_COMMAND_WORKER).get().get(0).getId();
        // Executors.callable wraps the Runnable so offMain can run it on another thread and block
        // until the period run has finished.
        offMain(Executors.callable(() -> WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(id)));

        assertEquals("com.bradania.android.sdk.Services.PassiveMeasurementsService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // On Wi-Fi only ping-wifi is expected; ping-mobile runs on Wi-Fi in later tests only after
        // its networkType is set to wifi.
        assertEquals(Arrays.asList("ping-wifi"), commands());
        assertEquals("0:0", results().get(0).getCellId());
        // Three ping requests; the database log checked below must record received=3 for
        // ping-wifi.
        assertEquals(3, server.requests.stream().filter(r -> r.equals("POST /ping")).count());
        // % are SQL LIKE wildcards, so the match is on "ping-wifi" followed later by "received=3".
        // The query runs off the main thread, as the pass does.
        assertNotNull(offMain(() -> AppDatabase.getInstance(app).logDao().findLatest("logc", "%ping-wifi%received=3%")));
        assertTrue(store.getSavedLocations().containsKey("city-grid"));
        // With fine location, outdoor detection started and stopped around the test.
        assertTrue(ShadowLog.getLogsForTag("MAIN_LOG").stream().anyMatch(l -> l.msg.startsWith("OutdoorDetector::stop(): outdoor=")));
        // The pass is expected to leave a one-time config work enqueued under this tag.
        assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosByTag("CONFIG_COMMAND_WORKER_ONE_TIME").get().get(0).getState());
    }

    @Test
    public void passExitsAtOnceWithoutLocationOrConfig() throws Exception {
        serve();
        // With no location the pass exits before it contacts the server at all.
        assertTrue(pass(null));
        assertTrue(server.requests.isEmpty());
        // Once the server is closed the config cannot be fetched; the pass still exits, and the
        // store holds no result map at all rather than an empty one.
        server.close();
        assertTrue(pass(at(38.72, -9.14)));
        assertNull(store.getTestResults());
    }

    @Test
    public void outsideEveryAreaTheJobsGeofenceIsCleared() throws Exception {
        // A saved start location that a pass outside every test area is expected to drop.
        store.saveJobStartLocation("city-grid", at(38.72, -9.14));
        serve();
        pass(at(40.0, -8.0));
        assertFalse(store.getJobStartLocations().containsKey("city-grid"));
        assertTrue(results().isEmpty());
    }

    @Test
    public void gridCellCountsFromTheJobStartAndIgnoreAreasSkip() throws Exception {
        store.saveJobStartLocation("city-grid", at(38.72, -9.14));
        // Size of one 500 m cell in degrees: 0.5 km / 111.32 km per degree ≈ 0.00449°.
        double cell = 0.5 / 111.32;
        serve();
        // 2.3 cells north and 1.5 cells west of the job start are expected to give "2:-1", so cell
        // indices truncate toward zero (2.3 → 2, -1.5 → -1); flooring would give -2 for the second
        // index.
        pass(at(38.72 + 2.3 * cell, -9.14 - 1.5 * cell));
        assertEquals("2:-1", results().get(0).getCellId());
        // The test expects this point to be skipped as an ignored area, so the count stays at 1.
        pass(at(38.77, -9.13));
        assertEquals(1, results().size());
    }

    @Test
    public void jobWithoutAreasRunsAnywhereAtMostHourFrequencyTimes() throws Exception {
        job.remove("testAreas");
        job.put("hourFrequency", 4);
        serve();
        // With no testAreas the job runs even at 10,10, but the second pass right after the first
        // adds nothing.
        pass(at(10.0, 10.0));
        pass(at(10.0, 10.0));
        assertEquals(1, results().size());
    }

    @Test
    public void intervalAndCountLimitsPerCell() throws Exception {
        JSONArray commands = job.getJSONArray("commands");
        // ping-wifi gets no interval, and ping-mobile may run on Wi-Fi.
        commands.getJSONObject(0).put("intervalSeconds", 0);
        commands.getJSONObject(1).put("networkType", "wifi");
        long now = System.currentTimeMillis();
        // Seeds cell 0:0 with two ping-wifi results 3 h and 2 h old and one ping-mobile result 30
        // min old; the pass then adds only a third ping-wifi and leaves ping-mobile alone.
        store.saveTestResults(Collections.singletonMap("city-grid", Arrays.asList(
                new TestResult("city-grid", "0:0", "ping-wifi", now - 3 * HOUR),
                new TestResult("city-grid", "0:0", "ping-wifi", now - 2 * HOUR),
                new TestResult("city-grid", "0:0", "ping-mobile", now - HOUR / 2))));
        store.saveJobStartLocation("city-grid", at(38.72, -9.14));
        serve();
        pass(at(38.72, -9.14));
        assertEquals(Arrays.asList("ping-wifi", "ping-wifi", "ping-mobile", "ping-wifi"), commands());
        // Even with interval 0, ping-wifi is not run a fourth time in this cell; the count stays
        // at 4.
        pass(at(38.72, -9.14));
        assertEquals(4, results().size());
    }

    @Test
    public void nearTheLastTestANewCellRunsEachCommandOnceEmptySettingsIncluded() throws Exception {
        JSONArray commands = job.getJSONArray("commands");
        // An empty settings string must not stop the command from running.
        commands.getJSONObject(0).put("settings", "");
        commands.getJSONObject(1).put("networkType", "wifi");
        // The only earlier result is two hours old and lies in cell 5:5, so cell 0:0 counts as
        // new.
        store.saveTestResults(Collections.singletonMap("city-grid", Collections.singletonList(
                new TestResult("city-grid", "5:5", "ping-wifi", System.currentTimeMillis() - 2 * HOUR))));
        // Saved locations are stored as "latitude|longitude" strings keyed by job id.
        store.saveLocations(new HashMap<>(Collections.singletonMap("city-grid", "38.72|-9.14")));
        store.saveJobStartLocation("city-grid", at(38.72, -9.14));
        serve();
        pass(at(38.72, -9.14));
        // One run of each command is appended after the seeded result.
        assertEquals(Arrays.asList("ping-wifi", "ping-wifi", "ping-mobile"), commands());
    }

    @Test
    public void mobileCommandsKeepToTheAppsDataLimitUntilThe30DayReset() throws Exception {
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        // 25 MB used, with the last reset one day ago: the mobile command is withheld until the
        // reset time is more than 30 days back.
        store.saveUsedMb(25f);
        store.saveLastResetTime(System.currentTimeMillis() - 24 * HOUR);
        serve();
        pass(at(38.72, -9.14));
        assertTrue(results().isEmpty());
        store.saveLastResetTime(System.currentTimeMillis() - 31 * 24 * HOUR);
        pass(at(38.72, -9.14));
        assertEquals(Arrays.asList("ping-mobile"), commands());
        // The counter was reset and then raised by a single small ping, so it ends up between 0
        // and 0.01 MB.
        assertTrue(store.getUsedMb() > 0f && store.getUsedMb() < 0.01f);
    }

    @Test
    public void appIdSdkVersionAndRetryReplyKeepNoResult() throws Exception {
        // Four passes, each with its own freshly served config: a foreign app id, a non-matching
        // SDK version, a matching version with ping-wifi pointed at localhost:1, and finally the
        // server set to $SELF. Only the last pass is expected to store a result.
        job.put("appIds", new JSONArray().put("com.example.other"));
        serve();
        pass(at(38.72, -9.14));
        job.put("appIds", new JSONArray().put(app.getPackageName())).put("sdkVersions", new JSONArray().put("4.1"));
        serve();
        pass(at(38.72, -9.14));
        job.put("sdkVersions", new JSONArray().put("4.2.215-TEST"));
        job.getJSONArray("commands").getJSONObject(0).put("server", "localhost:1");
        serve();
        pass(at(38.72, -9.14));
        assertTrue(results().isEmpty());
        job.getJSONArray("commands").getJSONObject(0).put("server", "$SELF");
        serve();
        pass(at(38.72, -9.14));
        assertEquals(1, results().size());
    }

    private void serve() throws Exception {
        // Closes the running server; the new server takes config.toString() as it is now, so later
        // edits need another serve().
        tearDown();
        server = new ConfigServer(config.toString());
        store.setConfigServerUrl(server.getUrl());
    }

    /** Runs one pass off the main thread, as ConfigWorker does; true when it called its exit listener. */
    private boolean pass(Location location) throws Exception {
        // A one-element array so that the listener lambda can set a flag that this method reads.
        boolean[] exited = {false};
        offMain(Executors.callable(() -> {
            // A new helper for every pass, so nothing carries over between passes except what the
            // store and database hold.
            ConfigJobHelper helper = new ConfigJobHelper();
            helper.setExitListener(() -> exited[0] = true);
            helper.initProbe(app, location);
        }));
        // Read only after Future.get has returned, which makes the worker thread's write visible
        // here.
        return exited[0];
    }

    private static <T> T offMain(Callable<T> task) throws Exception {
        // get blocks until the task finishes and rethrows any failure of the task wrapped in an
        // ExecutionException.
        return Executors.newSingleThreadExecutor().submit(task).get();
    }

    private List<TestResult> results() {
        // Returns an empty list both when no result map exists and when it has no "city-grid"
        // entry.
        List<TestResult> results = store.getTestResults() == null ? null : store.getTestResults().get("city-grid");
        return results == null ? new ArrayList<>() : results;
    }

    private List<String> commands() {
        return results().stream().map(TestResult::getCommandId).collect(Collectors.toList());
    }

    public static Location at(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A 10 m accuracy, stamped with the current wall clock and elapsed-realtime clock, so the
        // fix's age is near zero when the pass reads it.
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private void network(int transport) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        // Attaches capabilities that carry only the given transport to the active network.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }
}
