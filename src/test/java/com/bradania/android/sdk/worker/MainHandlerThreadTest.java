/*
 * Drives the MainHandlerThread sampling worker on its own thread, with a single active LTE
 * subscription (id 1) set up as the default, and checks the entries it stores in the LogEntry
 * table and the STATE broadcasts it sends. start() follows a fixed order: set the context, start
 * the thread, wait until its handler is ready, optionally give it a fix, then stopCmd(2) and
 * startCmd(). Because the worker runs asynchronously, the tests poll the database and the
 * broadcasts with sleeps, up to about 10 s, instead of waiting on it directly. tearDown stops any
 * worker that a test left running.
 */
package com.bradania.android.sdk.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.probe.ActiveTimeTracker;
import com.bradania.android.sdk.utils.PreferenceStore;
import com.bradania.android.sdk.utils.SdkUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The sampling worker, driven as PassiveMeasurementsService drives it, on one LTE subscription.
 */
@RunWith(RobolectricTestRunner.class)
public class MainHandlerThreadTest {

    private Application app;
    private TelephonyManager telephony;
    private MainHandlerThread worker;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // READ_PHONE_STATE and fine location are granted before the worker starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(android.telephony.SubscriptionManager.class))
                .setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo());
        ShadowSubscriptionManager.setDefaultSubscriptionId(1);
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        telephony = app.getSystemService(TelephonyManager.class);
        // Sub 1 resolves to this same TelephonyManager, so setCell and the network type apply to
        // it.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(1, telephony);
        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // The test starts registered on cell 101; cellChangeSavesTheSample later moves it to 102.
        setCell(101);
    }

    @After
    public void tearDown() throws InterruptedException {
        // Tests that already called stop() set worker to null, so it is not stopped twice.
        if (worker != null) {
            stop();
        }
    }

    @Test
    public void cellChangeSavesTheSample() throws Exception {
        // The hidden unique id is expected to appear as "NONE" in the sample.
        PreferenceStore.getInstance(app).setUniqueIdHidden(true);
        SdkUtils.setSampleLogEnabled(app, true);
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // The tracker runs for 2600 ms of shadow clock before the worker starts, which the sample
        // reports as TotalActiveTime 3.
        ActiveTimeTracker.getInstance().start("F_PM_TOTAL_ACTIVE_TIME");
        ShadowSystemClock.advanceBy(Duration.ofMillis(2600));
        // Rx bytes are 1000 at the start and 5000 before the cell change, so the sample's
        // TotalRxBytes is the difference, 4000.
        ShadowTrafficStats.setTotalRxBytes(1000);
        start(true);
        // Two debug broadcasts means at least two sampling passes in cell 101.
        waitFor("MHT_DEBUG_SAMPLE", 2);
        ShadowTrafficStats.setTotalRxBytes(5000);
        setCell(102);
        // Polls for up to 10 s until the cell change has stored both log entries.
        for (int i = 0; i < 100 && entries().size() < 2; i++) {
            Thread.sleep(100);
        }

        List<String[]> entries = entries();
        assertEquals("logPassive", entries.get(0)[0]);
        assertEquals("logPassiveDebug", entries.get(1)[0]);
        // The plain entry and the debug entry store identical JSON.
        assertEquals(entries.get(0)[1], entries.get(1)[1]);
        JSONObject sample = new JSONObject(entries.get(0)[1]);
        assertEquals(52.5, sample.getJSONObject("Location").getDouble("latitude"), 0);
        // The sample is the one gathered in the old cell, with the place where it changed.
        JSONObject sub = sample.getJSONObject("Subscriptions").getJSONObject("subId_1");
        // The stored sample still carries cell 101, with the change to 102 recorded as a single
        // StateChange.
        assertEquals(101, sub.getLong("CellId"));
        assertEquals(1, sub.getJSONArray("StateChanges").length());
        assertEquals("LTE", sub.getString("CellType"));
        // At least two passes, a second apart.
        assertTrue(sample.getInt("SampleUpdates") >= 2);
        // Two or more updates spread over at least 1000 ms.
        assertTrue(sample.getLong("SampleDuration") >= 1000);
        assertEquals(4000, sample.getLong("TotalRxBytes"));
        assertEquals("NONE", sample.getString("UniqueID"));
        assertEquals(3, sample.getInt("TotalActiveTime"));
        assertEquals(1, sample.getInt("PhoneCount"));
        assertEquals("Android", sample.getString("OS"));
        // The MHT_VALID_SAMPLE broadcast carries exactly the stored JSON.
        List<Intent> saved = states("MHT_VALID_SAMPLE");
        assertEquals(entries.get(0)[1], saved.get(0).getStringExtra("sample"));
    }

    @Test
    public void saveCurrentAndStopSaveWhatWasGathered() throws Exception {
        SdkUtils.setSampleLogEnabled(app, true);
        start(true);
        waitFor("MHT_DEBUG_SAMPLE", 1);
        Bundle bundle = new Bundle();
        // Restricts the saved sample to the Battery module; the test expects BatteryLevel in it
        // but no DataNetworkType.
        bundle.putStringArrayList("MODULES", new ArrayList<>(Arrays.asList("Battery")));
        worker.saveCmd(bundle);
        // The count is read before waiting, so this waits for one more debug broadcast than have
        // already been sent.
        waitFor("MHT_DEBUG_SAMPLE", states("MHT_DEBUG_SAMPLE").size() + 1);
        worker.saveCurrent();
        stop();

        List<String[]> entries = entries();
        // Three entries, in order: the Battery-only sample, the full current sample from
        // saveCurrent, and the sample saved on stop.
        assertEquals(3, entries.size());
        JSONObject limited = new JSONObject(entries.get(0)[1]).getJSONObject("Subscriptions").getJSONObject("subId_1");
        assertTrue(limited.has("BatteryLevel"));
        assertFalse(limited.has("DataNetworkType"));
        JSONObject current = new JSONObject(entries.get(1)[1]);
        assertTrue(current.getJSONObject("Subscriptions").getJSONObject("subId_1").has("DataNetworkType"));
        assertTrue(current.has("SampleUpdates"));
        assertTrue(new JSONObject(entries.get(2)[1]).has("Location"));
    }

    @Test
    public void newSubscriptionSavesTheSample() throws Exception {
        SdkUtils.setSampleLogEnabled(app, true);
        start(true);
        waitFor("MHT_DEBUG_SAMPLE", 1);
        // Sub 2 becomes active as well; the worker is expected to reload and store the sample on
        // its own, without any save call.
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(2, telephony);
        shadowOf(app.getSystemService(android.telephony.SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).buildSubscriptionInfo());
        waitFor("MHT_VALID_SAMPLE", 1);

        // Saved after the reload: both subscriptions, the change marked on the first.
        JSONObject subs = new JSONObject(entries().get(0)[1]).getJSONObject("Subscriptions");
        assertEquals(1, subs.getJSONObject("subId_1").getJSONArray("StateChanges").length());
        assertEquals(2, subs.getJSONObject("subId_2").getInt("SubId"));
    }

    @Test
    public void noLocationNoSample() throws Exception {
        start(false);
        // Long enough for at least one pass, but without a fix nothing is stored or broadcast, not
        // even from saveCurrent or stop.
        Thread.sleep(1200);
        worker.saveCurrent();
        stop();

        assertTrue(entries().isEmpty());
        assertTrue(states("MHT_DEBUG_SAMPLE").isEmpty());
    }

    @Test
    public void sampleLogModeBroadcastsEachPass() throws Exception {
        SdkUtils.setSampleLogEnabled(app, true);
        start(true);
        waitFor("MHT_DEBUG_SAMPLE", 2);

        List<Intent> live = states("MHT_DEBUG_SAMPLE");
        assertTrue(live.size() >= 2);
        String sample = live.get(0).getStringExtra("sample");
        assertFalse(sample.isEmpty());
        // The debug broadcast's payload is not the stored form: it lacks the Subscriptions object.
        assertFalse(sample.contains("Subscriptions"));
    }

    /**
     * Starts the worker as the service does, then hands it a fix when withLocation is set.
     */
    private void start(boolean withLocation) throws InterruptedException {
        worker = MainHandlerThread.getInstance();
        worker.setContext(app);
        worker.start();
        // Busy-waits until the thread has created its handler; the commands that follow need it.
        while (!worker.isHandlerReady()) {
            Thread.sleep(10);
        }
        if (withLocation) {
            Location location = new Location("gps");
            location.setLatitude(52.5);
            location.setLongitude(13.4);
            location.setTime(System.currentTimeMillis());
            // The fix is given before startCmd, so the first pass already has a location; latitude
            // 52.5 is asserted later.
            worker.setLocation(location);
        }
        worker.stopCmd(2);
        worker.startCmd();
    }

    private void stop() throws InterruptedException {
        // stopCmd is queued first; quitSafely still lets the messages already queued run before
        // the looper ends, and join waits for the thread to finish.
        worker.stopCmd(1);
        worker.quitSafely();
        worker.join();
        // Cleared so that tearDown does not stop this worker again.
        worker = null;
    }

    private void setCell(int cellId) {
        // Replaces the whole cell list with a single registered LTE cell with the given CI.
        shadowOf(telephony).setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(cellId).setEarfcn(1300).build()).build()));
    }

    /** Name and data of each stored entry, oldest first. */
    private List<String[]> entries() {
        List<String[]> entries = new ArrayList<>();
        try (Cursor cursor = AppDatabase.getInstance(app).getOpenHelper().getReadableDatabase()
                .query("SELECT name, data FROM LogEntry ORDER BY id")) {
            while (cursor.moveToNext()) {
                entries.add(new String[]{cursor.getString(0), cursor.getString(1)});
            }
        }
        return entries;
    }

    /** The STATE broadcasts sent so far with that state; the worker adds to the list meanwhile. */
    private List<Intent> states(String state) {
        List<Intent> intents = new ArrayList<>();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Locks the shadow's list while copying the matches out, so the caller works on its own
        // snapshot.
        synchronized (sent) {
            for (Intent intent : sent) {
                if (state.equals(intent.getStringExtra("state"))) {
                    intents.add(intent);
                }
            }
        }
        return intents;
    }

    private void waitFor(String state, int count) throws InterruptedException {
        // Waits at most 100 × 100 ms and returns silently on timeout, which leaves the failure to
        // the assertions that follow.
        for (int i = 0; i < 100 && states(state).size() < count; i++) {
            Thread.sleep(100);
        }
    }
}
