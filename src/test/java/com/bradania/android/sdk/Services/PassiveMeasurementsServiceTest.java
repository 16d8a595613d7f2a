/*
 * Runs PassiveMeasurementsService as Android would: created through Robolectric's
 * ServiceController, bound through a Messenger, and configured from a local ConfigServer. It is
 * then driven with location fixes, client messages and broadcasts. Its progress is observed only
 * through the SDK's STATE broadcasts, the replies to the client, and static fields such as the
 * serviceEndTime and chargingEndTime deadlines, which are read by reflection. Work runs on the
 * main looper and on MainHandlerThread, so waitFor keeps idling the looper until its condition
 * holds. Statics persist between tests, so setUp resets the permission, sample-log and
 * locationRequired flags, and stop joins the worker and clears the deadlines.
 */
package com.bradania.android.sdk.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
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

import com.bradania.android.sdk.BroadcastReceivers.ActivityTransitionReceiver;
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

/** The passive service created and bound as Android does it, configured by the stand-in config server. */
@RunWith(RobolectricTestRunner.class)
public class PassiveMeasurementsServiceTest {

    private static final String SDK = "com.bradania.android.sdk.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Message> replies = new ArrayList<>();
    /**
     * Replies arrive on the main looper. Each is copied with Message.obtain because the looper
     * recycles the original once the callback returns.
     */
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> replies.add(Message.obtain(msg))));
    private ConfigServer configServer;
    private ServiceController<PassiveMeasurementsService> controller;
    private Messenger service;

    @Before
    public void setUp() {
        PermissionChecker.getInstance(app).setPermissionGranted(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SdkUtils.setSampleLogEnabled(app, true);
        // Static, and set to false by the location broadcast test, so every test starts with it
        // true.
        PassiveMeasurementsService.locationRequired = true;
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when a test fails, so a live worker or config server doesn't carry over into
        // the next test.
        stop();
    }

    @Test
    public void startFollowsEachFix() throws Exception {
        // Wi-Fi and the stored sample are set up before start, so the service's first fix comes
        // from the database.
        storedFixOnWifi();
        PassiveMeasurementsService pms = start(passive(600, 1200));
        // The stored fix comes first.
        waitFor(() -> states("PMS_NL").size() == 1);
        assertEquals(1, states("PMS_STARTED").size());
        // The deadlines come from the config, 600 s of living time and 1200 s of charging time.
        // The 3 s tolerance covers the gap between startTime and the moment the deadlines are set.
        assertEquals(600_000L, deadline(pms, "serviceEndTime"), 3000L);
        assertEquals(1_200_000L, deadline(pms, "chargingEndTime"), 3000L);
        assertEquals(51.0, pms.lastLocation.getLatitude(), 0);

        passiveFix(52.0);
        waitFor(() -> states("PMS_NL").size() == 2);
        assertEquals(52.0, pms.lastLocation.getLatitude(), 0);

        // Message 1 with locationStr delivers a fix from the client, the third source of fixes
        // after the stored sample and the passive provider.
        send(1, client("locationStr", json(fix(53.0))));
        waitFor(() -> states("PMS_NL").size() == 3);
        assertEquals(53.0, pms.lastLocation.getLatitude(), 0);
        assertTrue(pms.timeoutThread.isAlive());
        // Each fix restarted the sampling.
        waitFor(() -> states("MHT_IN_PROGRESS").size() == 3);
        // Records the debug-sample count and waits for one more, so the restarted sampling is seen
        // to run.
        int passes = states("MHT_DEBUG_SAMPLE").size();
        waitFor(() -> states("MHT_DEBUG_SAMPLE").size() > passes);

        // A null fix stops the command, which stores its sample.
        int stored = states("MHT_VALID_SAMPLE").size();
        broadcast(new Intent(SDK + "LOCATION_REQUIRED_ACTION").putExtra("isLocation", true));
        waitFor(() -> states("MHT_VALID_SAMPLE").size() == stored + 1);
        // The stored sample keeps the last real fix, latitude 53.
        assertEquals(53.0, sample(stored).getJSONObject("Location").getDouble("latitude"), 0);
    }

    @Test
    public void eachGateStopsItBeforeAnythingStarts() throws Exception {
        // Robolectric's default network is a mobile one, so the Wi-Fi-only gate closes.
        for (int gate = 0; gate < 4; gate++) {
            // Each pass closes one gate: 0 denies the SDK permission, 1 requires Wi-Fi on the
            // default mobile network, 2 turns off background testing, and 3 denies fine location.
            // Every pass sets all three flags anew, so only its own gate is closed. Location is
            // denied last because it is never granted back.
            PermissionChecker.getInstance(app).setPermissionGranted(gate != 0);
            PermissionChecker.getInstance(app).setTestsWithWifiConnectionOnly(gate == 1);
            PreferenceStore.getInstance(app).setSettingsBackgroundNetworkTesting(gate != 2);
            if (gate == 3) {
                shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            PassiveMeasurementsService pms = start(passive(600, 600));
            // A closed gate makes the service stop itself before PMS_STARTED is sent and before
            // any MainHandlerThread is assigned.
            assertTrue(shadowOf(pms).isStoppedBySelf());
            assertTrue(states("PMS_STARTED").isEmpty());
            assertNull(pms.mainHandlerThread);
            stop();
        }
    }

    @Test
    public void messagesRegisterAnswerSaveAndMoveTheDeadlines() throws Exception {
        PassiveMeasurementsService pms = start(passive(600, 600));

        // Message 1 registers the client with its ids and a fix. Message 4 is then answered with
        // what 4, arg1 1 and arg2 1 as the first reply.
        send(1, client("customerTag", "tag-1", "customerID", "customer-1", "uniqueID", "unique-1",
                "locationStr", json(fix(52.0))));
        send(4, null);
        assertEquals("4 1 1", replies.get(0).what + " " + replies.get(0).arg1 + " " + replies.get(0).arg2);

        waitFor(() -> states("MHT_DEBUG_SAMPLE").size() > 0);
        // Message 5, sent once sampling has run, leads to a stored sample carrying the client's
        // ids.
        send(5, null);
        waitFor(() -> states("MHT_VALID_SAMPLE").size() == 1);
        JSONObject sample = sample(0);
        assertEquals("tag-1 customer-1 unique-1", sample.getString("CustomerTag") + " "
                + sample.getString("CustomerID") + " " + sample.getString("UniqueID"));

        // The observer's first pass ends a minute after the start.
        waitFor(() -> replies.size() == 2);
        assertEquals("3 1", replies.get(1).what + " " + replies.get(1).arg1);

        Bundle living = new Bundle();
        living.putLong("serviceLivingTime", 120_000L);
        // Message 6 moves both deadlines to exactly 120 s after startTime; no tolerance is
        // allowed.
        send(6, living);
        assertEquals(120_000L, deadline(pms, "serviceEndTime"));
        assertEquals(120_000L, deadline(pms, "chargingEndTime"));

        // Message 2 unregisters the client, leaving the static clients list empty.
        send(2, null);
        assertTrue(PassiveMeasurementsService.clients.isEmpty());
    }

    @Test
    public void pastItsDeadlinesOrTheDailyLimitItFinishes() throws Exception {
        // When plugged in, the charging limit applies, so 0 s of charging time ends the service
        // even with 600 s of living time. When unplugged, 0 s of living time ends it.
        plugged(true);
        finishes(passive(600, 0));
        plugged(false);
        finishes(passive(0, 600));

        // Three hours recorded under the total-active-time key reach the daily limit, so even a
        // 600/600 config finishes.
        ActiveTimeTracker.getInstance().start("F_PM_TOTAL_ACTIVE_TIME");
        ShadowSystemClock.advanceBy(Duration.ofHours(3));
        ActiveTimeTracker.getInstance().stop(app, "F_PM_TOTAL_ACTIVE_TIME");
        finishes(passive(600, 600));
    }

    @Test
    public void noTrafficBroadcastsTheEncodedLocation() throws Exception {
        // A job for this package with only a PING command and no passive settings.
        PassiveMeasurementsService pms = start("{'jobs':[{'appIds':['" + app.getPackageName() + "'],'commands':[{'settings':'PING|count=3|'}]}]}");
        // No passive settings: nine minutes.
        assertEquals(540_000L, deadline(pms, "serviceEndTime"), 3000L);
        passiveFix(52.0);

        waitFor(() -> states("UT_DETECTED").size() == 1);
        // UT_DETECTED carries the last location in extra l, as Gson JSON encoded by StringEncoder.
        assertEquals(StringEncoder.encode(json(pms.lastLocation)), states("UT_DETECTED").get(0).getStringExtra("l"));
    }

    @Test
    public void broadcastsChangeItsState() throws Exception {
        PassiveMeasurementsService pms = start(passive(600, 600));

        broadcast(new Intent(SDK + "ACTIVE_TEST_IS_WORKING_ACTION"));
        assertTrue(PassiveMeasurementsService.activeTestWorking);
        broadcast(new Intent(SDK + "ACTIVE_TEST_FINISHED_ACTION"));
        assertFalse(PassiveMeasurementsService.activeTestWorking);

        // isLocation false makes the service produce a fix of its own, recognisable by its DEBUG
        // provider.
        broadcast(new Intent(SDK + "LOCATION_REQUIRED_ACTION").putExtra("isLocation", false));
        waitFor(() -> states("PMS_NL").size() == 1);
        assertEquals("DEBUG", pms.lastLocation.getProvider());

        broadcast(state("WST_STARTED"));
        assertTrue(PassiveMeasurementsService.wifiTestRunning);
        broadcast(state("WST_FINISHED"));
        assertFalse(PassiveMeasurementsService.wifiTestRunning);
        // An ARE state broadcast is copied into activeRecognition field by field.
        broadcast(state("ARE").putExtra("at", 7).putExtra("tt", 1).putExtra("ertn", 99L));
        assertEquals("7 1 99", pms.activeRecognition.activityType + " " + pms.activeRecognition.transitionType
                + " " + pms.activeRecognition.elapsedRealTimeNanos);

        // Activity transitions are requested while it samples and removed when it finishes.
        assertNotNull(transitionsIntent());
        stop();
        assertNull(transitionsIntent());
    }

    @Test
    public void locationBroadcastBeforeThePassiveListenerExistsOnlySetsTheFlag() throws Exception {
        Intent notRequired = new Intent(SDK + "LOCATION_REQUIRED_ACTION").putExtra("isLocation", false);
        PassiveMeasurementsService pms;
        // While this holds the database's lock the worker can't start, nor the listener after it.
        synchronized (AppDatabase.class) {
            pms = create(passive(600, 600));
            // Waits until the service has registered its receiver for this action, so the
            // broadcast arrives while the passive listener doesn't exist yet.
            waitFor(() -> !shadowOf(app).getReceiversForIntent(notRequired).isEmpty());
            broadcast(notRequired);
            assertFalse(PassiveMeasurementsService.locationRequired);
        }
        // Releasing the lock lets the worker and then the passive listener start.
        waitFor(() -> pms.passiveLocationStarted);
    }

    /**
     * Builds a config with living and charging times in seconds and a 30 s timeout. It is written
     * with ' in place of the double quote, as create expects.
     */
    private static String passive(int livingSec, int chargingSec) {
        return "{'settings':{'passiveSettings':{'serviceLivingTimeSec':" + livingSec
                + ",'serviceLivingTimeInChargingSec':" + chargingSec + ",'timeoutSec':30}}}";
    }

    /** Starts it with that config (' for "), binds a client and waits for its setup or a gate. */
    private PassiveMeasurementsService start(String config) throws Exception {
        PassiveMeasurementsService pms = create(config);
        // The wait ends either when setup reaches the passive listener or when a gate stops the
        // service.
        waitFor(() -> pms.passiveLocationStarted || shadowOf(pms).isStoppedBySelf());
        return pms;
    }

    private PassiveMeasurementsService create(String config) throws Exception {
        // Turns the single quotes into JSON's double quotes.
        configServer = new ConfigServer(config.replace('\'', '"'));
        PreferenceStore.getInstance(app).setConfigServerUrl(configServer.getUrl());
        Intent intent = new Intent(app, PassiveMeasurementsService.class);
        controller = Robolectric.buildService(PassiveMeasurementsService.class, intent).create();
        // Binding here, as the system would, provides the Messenger that send writes to.
        service = new Messenger(controller.get().onBind(intent));
        return controller.get();
    }

    /** Ends it as its finish does; forgets the deadlines as the process's end would. */
    private void stop() throws Exception {
        if (controller != null) {
            controller.get().onLowMemory();
            // Waits up to 5 s for the worker thread to end.
            MainHandlerThread.getInstance().join(5000);
            // Releases the finished worker's modules while their application is still this one.
            MainHandlerThread.getInstance();
            configServer.close();
            controller = null;
        }
        // The deadlines are static, so they are cleared even when no service was started.
        field("serviceEndTime").set(null, null);
        field("chargingEndTime").set(null, null);
    }

    /** Starts it with that config; it finishes on the observer's first check. */
    private void finishes(String config) throws Exception {
        PassiveMeasurementsService pms = start(config);
        // Finishing kills the process, which Robolectric records rather than exiting.
        waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(shadowOf(pms).isStoppedBySelf());
        assertEquals(1, states("PMS_STARTED").size());
        assertEquals(1, shadowOf(app).getReceiversForIntent(state("ARE")).size());
        stop();
        // Clears the recorded kill and broadcasts so the next finishes call counts from zero,
        // since it asserts exactly one PMS_STARTED.
        ShadowProcess.clearKilledProcesses();
        shadowOf(app).clearBroadcastIntents();
    }

    /** On Wi-Fi, with a sample stored there at latitude 51. */
    private void storedFixOnWifi() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // Reports the active network as Wi-Fi. The stored row's WifiBssid below matches this
        // BSSID.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID("aa:bb:cc:dd:ee:01");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        String data = new JSONObject().put("WifiBssid", info.getBSSID())
                .put("Location", LocationHelper.toJson(fix(51.0))).toString();
        // Written with raw SQL into LogEntry under the name logPassive, with timestamp 1.
        AppDatabase.getInstance(app).getOpenHelper().getWritableDatabase().execSQL(
                "INSERT INTO LogEntry (timestamp, name, data) VALUES (?, ?, ?)", new Object[]{1L, "logPassive", data});
    }

    private PendingIntent transitionsIntent() {
        // FLAG_NO_CREATE returns the existing matching PendingIntent, or null, without creating
        // one. That is how removal of the transition request shows after stop.
        return PendingIntent.getBroadcast(app, 0, new Intent(app, ActivityTransitionReceiver.class),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
    }

    private void plugged(boolean plugged) {
        // Sticky, so any later registration for ACTION_BATTERY_CHANGED gets this plug state at
        // once.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
    }

    private void passiveFix(double latitude) {
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix(latitude));
    }

    private static Location fix(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        // Only latitude and time are set; longitude stays 0.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static String json(Location location) {
        return new Gson().toJson(LocationData.fromLocation(location));
    }

    private static Bundle client(String... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) {
            bundle.putString(pairs[i], pairs[i + 1]);
        }
        return bundle;
    }

    private void send(int what, Bundle data) throws Exception {
        // The Bundle travels as obj, and replyTo lets the service answer the client Messenger.
        Message msg = Message.obtain(null, what, data);
        msg.replyTo = client;
        service.send(msg);
        // Idling delivers the message, and any replies, before send returns.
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
        // Copied so removeIf doesn't change the shadow's own list.
        List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
        sent.removeIf(intent -> !state.equals(intent.getStringExtra("state")));
        return sent;
    }

    private JSONObject sample(int i) throws Exception {
        return new JSONObject(states("MHT_VALID_SAMPLE").get(i).getStringExtra("sample"));
    }

    /** That deadline, counted from the service's start. */
    private static long deadline(PassiveMeasurementsService pms, String name) throws Exception {
        // The static deadline minus the instance's start time. For example, 600 s of living time
        // reads as about 600000.
        return (Long) field(name).get(null) - pms.startTime;
    }

    private static Field field(String name) throws Exception {
        Field field = PassiveMeasurementsService.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the main looper (fixes, messages, broadcasts) until the condition holds. */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // A 70 s ceiling, longer than the minute before the observer's first pass.
        long end = System.currentTimeMillis() + 70_000L;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // Sleeping lets MainHandlerThread and the service's timers run between idles.
            Thread.sleep(20);
        }
    }
}
