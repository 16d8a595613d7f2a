package com.bradania.android.sdk.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.model.LocationData;
import com.bradania.android.sdk.permission.PermissionChecker;
import com.bradania.android.sdk.probe.ActiveTimeTracker;
import com.bradania.android.sdk.utils.LocationHelper;
import com.bradania.android.sdk.utils.PreferenceStore;
import com.bradania.android.sdk.utils.SdkUtils;
import com.bradania.android.sdk.utils.StringEncoder;
import com.bradania.android.sdk.worker.MainHandlerThread;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.ConfigServer;

/**
 * The passive service as Android runs it: created, bound through its Messenger, fed fixes by the
 * LocationManager and broadcasts, with its config from the stand-in config server.
 */
@RunWith(RobolectricTestRunner.class)
public class PassiveMeasurementsServiceTest {

    private static final String PASSIVE = "{\"settings\":{\"passiveSettings\":{\"serviceLivingTimeSec\":600,"
            + "\"serviceLivingTimeInChargingSec\":1200,\"timeoutSec\":30}}}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Message> replies = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> replies.add(Message.obtain(msg))));
    private final Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();
    private ConfigServer configServer;
    private ServiceController<PassiveMeasurementsService> controller;
    private Messenger service;

    @Before
    public void setUp() throws Exception {
        allowAll();
        SdkUtils.setSampleLogEnabled(app, true);
        PassiveMeasurementsService.locationRequired = true;
    }

    @After
    public void tearDown() throws Exception {
        stop();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
    }

    @Test
    public void startFollowsEachFix() throws Exception {
        storedFixOnWifi(51.0);
        PassiveMeasurementsService pms = start(PASSIVE);
        // The stored fix comes first, found by the check right after passive updates start.
        waitFor(() -> states("PMS_NL").size() == 1);
        assertEquals(1, states("PMS_STARTED").size());
        assertEquals(600_000L, deadline("serviceEndTime") - pms.startTime, 3000L);
        assertEquals(1_200_000L, deadline("chargingEndTime") - pms.startTime, 3000L);
        assertEquals(51.0, pms.lastLocation.getLatitude(), 0);

        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(52.0));
        waitFor(() -> states("PMS_NL").size() == 2);
        assertEquals(52.0, pms.lastLocation.getLatitude(), 0);

        Bundle register = new Bundle();
        register.putString("locationStr", new Gson().toJson(LocationData.fromLocation(fix(53.0))));
        send(1, register);
        waitFor(() -> states("PMS_NL").size() == 3);
        assertEquals(53.0, pms.lastLocation.getLatitude(), 0);
        assertTrue(pms.timeoutThread.isAlive());
        // Each fix restarted the sampling; wait for a pass of the newest one.
        waitFor(() -> states("MHT_IN_PROGRESS").size() == 3);
        int passes = states("MHT_DEBUG_SAMPLE").size();
        waitFor(() -> states("MHT_DEBUG_SAMPLE").size() > passes);

        // A null fix while a location is required stops the command, which stores its sample.
        int stored = samples().size();
        broadcast(new Intent("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION").putExtra("isLocation", true));
        waitFor(() -> samples().size() == stored + 1);
        assertEquals(53.0, samples().get(stored).getJSONObject("Location").getDouble("latitude"), 0);
    }

    @Test
    public void eachGateStopsItBeforeAnythingStarts() throws Exception {
        Runnable[] gates = {
                () -> PermissionChecker.getInstance(app).setPermissionGranted(false),
                () -> {
                    PermissionChecker.getInstance(app).setTestsWithWifiConnectionOnly(true);
                    network(NetworkCapabilities.TRANSPORT_CELLULAR);
                },
                () -> PreferenceStore.getInstance(app).setSettingsBackgroundNetworkTesting(false),
                () -> shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION),
        };
        for (Runnable gate : gates) {
            allowAll();
            gate.run();
            PassiveMeasurementsService pms = start(PASSIVE);
            waitFor(() -> shadowOf(pms).isStoppedBySelf());
            assertTrue(states("PMS_STARTED").isEmpty());
            assertNull(pms.activeTestsReceiver);
            assertNull(pms.passiveLocationTask);
            assertNull(pms.mainHandlerThread);
            stop();
        }
    }

    @Test
    public void messagesRegisterAnswerSaveAndMoveTheDeadlines() throws Exception {
        PassiveMeasurementsService pms = start(PASSIVE);
        waitFor(() -> pms.passiveLocationStarted);

        Bundle register = new Bundle();
        register.putString("customerTag", "tag-1");
        register.putString("customerID", "customer-1");
        register.putString("uniqueID", "unique-1");
        register.putString("locationStr", new Gson().toJson(LocationData.fromLocation(fix(52.0))));
        send(1, register);
        send(4, null);
        assertEquals(4, replies.get(0).what);
        assertEquals(1, replies.get(0).arg1);
        assertEquals(1, replies.get(0).arg2);

        waitFor(() -> states("MHT_DEBUG_SAMPLE").size() > 0);
        send(5, null);
        waitFor(() -> samples().size() == 1);
        JSONObject sample = samples().get(0);
        assertEquals("tag-1", sample.getString("CustomerTag"));
        assertEquals("customer-1", sample.getString("CustomerID"));
        assertEquals("unique-1", sample.getString("UniqueID"));

        // The observer's first pass ends a minute after the start.
        waitFor(() -> replies.size() == 2, 70_000);
        assertEquals(3, replies.get(1).what);
        assertEquals(1, replies.get(1).arg1);

        Bundle living = new Bundle();
        living.putLong("serviceLivingTime", 120_000L);
        send(6, living);
        assertEquals(pms.startTime + 120_000L, deadline("serviceEndTime"));
        assertEquals(pms.startTime + 120_000L, deadline("chargingEndTime"));

        send(2, null);
        assertTrue(PassiveMeasurementsService.clients.isEmpty());
    }

    @Test
    public void pastItsDeadlinesOrTheDailyLimitItFinishes() throws Exception {
        plugged(true);
        finishes("{\"settings\":{\"passiveSettings\":{\"serviceLivingTimeSec\":600,\"serviceLivingTimeInChargingSec\":0}}}");
        plugged(false);
        finishes("{\"settings\":{\"passiveSettings\":{\"serviceLivingTimeSec\":0,\"serviceLivingTimeInChargingSec\":600}}}");

        ActiveTimeTracker.getInstance().start("F_PM_TOTAL_ACTIVE_TIME");
        ShadowSystemClock.advanceBy(Duration.ofHours(3));
        ActiveTimeTracker.getInstance().stop(app, "F_PM_TOTAL_ACTIVE_TIME");
        finishes(PASSIVE);
    }

    @Test
    public void noTrafficBroadcastsTheEncodedLocation() throws Exception {
        PassiveMeasurementsService pms = start("{\"jobs\":[{\"id\":\"j\",\"appIds\":[\"" + app.getPackageName()
                + "\"],\"commands\":[{\"id\":\"p\",\"settings\":\"PING|count=3|\"}]}]}");
        waitFor(() -> pms.passiveLocationStarted);
        // No passive settings: nine minutes.
        assertEquals(540_000L, deadline("serviceEndTime") - pms.startTime, 3000L);
        Location fix = fix(52.0);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);

        waitFor(() -> states("UT_DETECTED").size() == 1);
        assertEquals(StringEncoder.encode(new Gson().toJson(LocationData.fromLocation(fix))),
                states("UT_DETECTED").get(0).getStringExtra("l"));
    }

    @Test
    public void broadcastsChangeItsState() throws Exception {
        PassiveMeasurementsService pms = start(PASSIVE);
        waitFor(() -> pms.passiveLocationStarted);

        broadcast(new Intent("com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION"));
        assertTrue(PassiveMeasurementsService.activeTestWorking);
        broadcast(new Intent("com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION"));
        assertFalse(PassiveMeasurementsService.activeTestWorking);

        broadcast(new Intent("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION").putExtra("isLocation", false));
        assertFalse(PassiveMeasurementsService.locationRequired);
        waitFor(() -> states("PMS_NL").size() == 1);
        assertEquals("DEBUG", pms.lastLocation.getProvider());

        broadcast(state("WST_STARTED"));
        assertTrue(PassiveMeasurementsService.wifiTestRunning);
        broadcast(state("WST_FINISHED"));
        assertFalse(PassiveMeasurementsService.wifiTestRunning);
        broadcast(state("ARE").putExtra("at", 7).putExtra("tt", 1).putExtra("ertn", 99L));
        assertEquals(7, pms.activeRecognition.activityType);
        assertEquals(1, pms.activeRecognition.transitionType);
        assertEquals(99L, pms.activeRecognition.elapsedRealTimeNanos);
    }

    /**
     * Starts the service with that config, or none, and binds a client to it.
     */
    private PassiveMeasurementsService start(String config) throws Exception {
        configServer = new ConfigServer(config);
        PreferenceStore.getInstance(app).setConfigServerUrl(configServer.getUrl());
        Intent intent = new Intent(app, PassiveMeasurementsService.class);
        controller = Robolectric.buildService(PassiveMeasurementsService.class, intent).create();
        service = new Messenger(controller.get().onBind(intent));
        return controller.get();
    }

    /**
     * Ends the service's threads and worker as its own finish does, and forgets the deadlines, as
     * the process's end would.
     */
    private void stop() throws Exception {
        if (controller != null) {
            controller.get().onLowMemory();
            MainHandlerThread.getInstance().join(5000);
            controller = null;
        }
        if (configServer != null) {
            configServer.close();
            configServer = null;
        }
        for (String name : new String[]{"serviceEndTime", "chargingEndTime"}) {
            field(name).set(null, null);
        }
    }

    private void finishes(String config) throws Exception {
        PassiveMeasurementsService pms = start(config);
        waitFor(() -> shadowOf(pms).isStoppedBySelf(), 10_000);
        assertEquals(1, states("PMS_STARTED").size());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertTrue(wrapper.getBroadcastReceiver() != pms.activeTestsReceiver && wrapper.getBroadcastReceiver() != pms.sdkStateReceiver);
        }
        stop();
        ShadowProcess.clearKilledProcesses();
        shadowOf(app).clearBroadcastIntents();
    }

    private void allowAll() {
        PermissionChecker.getInstance(app).setPermissionGranted(true);
        PermissionChecker.getInstance(app).setTestsWithWifiConnectionOnly(false);
        PreferenceStore.getInstance(app).setSettingsBackgroundNetworkTesting(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void network(int transport) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private void storedFixOnWifi(double latitude) throws Exception {
        network(NetworkCapabilities.TRANSPORT_WIFI);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:01");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        String data = new JSONObject().put("WifiBssid", "aa:bb:cc:dd:ee:01")
                .put("Location", LocationHelper.toJson(fix(latitude))).toString();
        AppDatabase.getInstance(app).getOpenHelper().getWritableDatabase().execSQL(
                "INSERT INTO LogEntry (timestamp, name, data) VALUES (?, ?, ?)", new Object[]{1L, "logPassive", data});
    }

    private void plugged(boolean plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
    }

    private static Location fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(13.4);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void send(int what, Bundle data) throws Exception {
        Message msg = Message.obtain(null, what, data);
        msg.replyTo = client;
        service.send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent state(String state) {
        return new Intent(SdkUtils.STATE_ACTION).setPackage(app.getPackageName()).putExtra("state", state);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The STATE broadcasts sent so far with that state. */
    private List<Intent> states(String state) {
        List<Intent> intents = new ArrayList<>();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        synchronized (sent) {
            for (Intent intent : sent) {
                if (state.equals(intent.getStringExtra("state"))) {
                    intents.add(intent);
                }
            }
        }
        return intents;
    }

    /** The stored passive samples, oldest first. */
    private List<JSONObject> samples() throws Exception {
        List<JSONObject> samples = new ArrayList<>();
        try (Cursor cursor = AppDatabase.getInstance(app).getOpenHelper().getReadableDatabase()
                .query("SELECT data FROM LogEntry WHERE name = 'logPassive' ORDER BY id")) {
            while (cursor.moveToNext()) {
                samples.add(new JSONObject(cursor.getString(0)));
            }
        }
        return samples;
    }

    private static long deadline(String name) throws Exception {
        return (Long) field(name).get(null);
    }

    private static Field field(String name) throws Exception {
        Field field = PassiveMeasurementsService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(condition, 10_000);
    }

    /** Runs the main looper, where fixes, messages and broadcasts arrive, until the condition holds. */
    private void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
