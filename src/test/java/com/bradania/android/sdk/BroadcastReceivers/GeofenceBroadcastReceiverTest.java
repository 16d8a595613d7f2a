/*
 * Feeds GeofenceBroadcastReceiver intents shaped the way Play services delivers geofence
 * transitions. It then checks the side effects through shared preferences and WorkManager: the
 * stored test points, the geofence saved per request id, the test counter, and the force flag of
 * the one-time config worker. setUp grants the SDK permission and points the config server URL at
 * a local port, so a scheduled worker contacts nothing outside the test.
 */
package com.bradania.android.sdk.BroadcastReceivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.bradania.android.sdk.probe.ConfigJobHelperTest.at;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.WorkInfo;
import androidx.work.impl.WorkManagerImpl;

import com.bradania.android.sdk.permission.PermissionChecker;
import com.bradania.android.sdk.probe.GeofenceManager;
import com.bradania.android.sdk.utils.PreferenceStore;
import com.bradania.android.sdk.utils.SdkUtils;
import com.google.android.gms.location.Geofence;

import org.fenberex.dialmyapp.testing.TestWorkApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestWorkApplication.class)
public class GeofenceBroadcastReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore store = PreferenceStore.getInstance(app);
    /**
     * Triggering location used by most tests. Its coordinates match the centre of the geofence
     * that event builds.
     */
    private final Location here = at(38.72, -9.14);

    @Before
    public void setUp() {
        PermissionChecker.getInstance(app).setPermissionGranted(true);
        store.setConfigServerUrl("http://localhost:1");
    }

    @Test
    public void mainAreaExitSavesATestPointMovesTheActiveGeofenceAndForcesTheConfigWorker() throws Exception {
        // Enables the test counter so the exit can raise it to 1.
        SdkUtils.setTestCounterEnabled(app, true);
        receive(event(Geofence.GEOFENCE_TRANSITION_EXIT, "MainArea", here));
        assertTrue(store.getTestPoints().contains("\"latitude\":38.72"));
        assertTrue(geofence("MainArea").contains("\"latitude\":38.72,\"longitude\":-9.14"));
        assertEquals(Boolean.TRUE, configWorkerForced());
        assertEquals(1, store.getTestCounter());
    }

    @Test
    public void mainAreaDwellStartsTheConfigWorkerUnforced() throws Exception {
        // A dwell starts the worker without force and, unlike an exit, stores no test point and
        // leaves the counter at 0.
        receive(event(Geofence.GEOFENCE_TRANSITION_DWELL, "mainarea", here));
        assertEquals(Boolean.FALSE, configWorkerForced());
        assertNull(store.getTestPoints());
        assertEquals(0, store.getTestCounter());
    }

    @Test
    public void bigAreaExitRegistersTheBigGeofenceAtTheLocation() throws Exception {
        receive(event(Geofence.GEOFENCE_TRANSITION_EXIT, "BigArea", here));
        GeofenceManager manager = new GeofenceManager(app);
        // The big geofence is centred on the triggering location. 38.73 is about 1.1 km north and
        // counts as inside; 38.80 is about 8.9 km north and counts as outside. Its radius
        // therefore lies between those two distances.
        assertTrue(manager.isInsideBigGeofence(app, at(38.73, -9.14)));
        assertFalse(manager.isInsideBigGeofence(app, at(38.80, -9.14)));
        // A big-area exit schedules no config worker at all.
        assertNull(configWorkerForced());
    }

    @Test
    public void nothingHappensWithoutPermissionOnAnErrorOrWithoutLocation() throws Exception {
        // Three intents that must each be ignored: an exit with no triggering location, an intent
        // carrying only a Play services error code, and, once permission is revoked, a complete
        // exit.
        receive(event(Geofence.GEOFENCE_TRANSITION_EXIT, "MainArea", null));
        receive(new Intent().putExtra("gms_error_code", 1000));
        PermissionChecker.getInstance(app).setPermissionGranted(false);
        receive(event(Geofence.GEOFENCE_TRANSITION_EXIT, "MainArea", here));
        assertNull(store.getTestPoints());
        assertNull(geofence("MainArea"));
        assertNull(configWorkerForced());
    }

    private void receive(Intent intent) {
        new GeofenceBroadcastReceiver().onReceive(app, intent);
    }

    /** The intent Play services sends for a transition of one geofence. */
    private static Intent event(int transition, String id, Location location) {
        // Only the request id varies. The transition the receiver acts on comes from the intent
        // extra, not from the geofence's own transition types, since the dwell test gets different
        // results from the same EXIT-typed geofence.
        Geofence geofence = new Geofence.Builder().setRequestId(id).setCircularRegion(38.72, -9.14, 300f)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT).build();
        // The geofence list extra holds each geofence as marshalled Parcel bytes, the form this
        // intent extra carries.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence).writeToParcel(parcel, 0);
        ArrayList<byte[]> list = new ArrayList<>();
        list.add(parcel.marshall());
        // marshall returns a byte array, so the parcel can be recycled before the intent is built.
        parcel.recycle();
        return new Intent().putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", list)
                .putExtra("com.google.android.location.intent.extra.triggering_location", location);
    }

    /** IS_FORCE_KEY of the one-time ConfigWorker request, null when none was made. */
    private Boolean configWorkerForced() throws Exception {
        // Reads the request's input data from WorkManager's database, because WorkInfo exposes
        // output data but not input.
        WorkManagerImpl wm = WorkManagerImpl.getInstance(app);
        List<WorkInfo> infos = wm.getWorkInfosByTag("CONFIG_COMMAND_WORKER_ONE_TIME").get();
        // Only the first request with the tag is checked. IS_FORCE_KEY reads as false when it is
        // absent.
        return infos.isEmpty() ? null : wm.getWorkDatabase().workSpecDao()
                .getWorkSpec(infos.get(0).getId().toString()).input.getBoolean("IS_FORCE_KEY", false);
    }

    private String geofence(String id) {
        // Geofences are saved in the SDK preferences under geofence_ plus the request id, as JSON
        // text containing latitude and longitude.
        return app.getSharedPreferences(PreferenceStore.PREFS_NAME, 0).getString("geofence_" + id, null);
    }
}
