/*
 * Starts the app end to end under Robolectric and prints what it did. First the API server and the
 * test WorkManager are set up and the network is made cellular-only, all before onCreate, and the
 * delivery-number periodic work is run once. Then a ringing broadcast is checked to open
 * IncomingCallActivity. After that three SDK stages run in a fixed order: the public measurements,
 * the probe pass, and the passive service. The passive stage takes the service that the probe pass
 * started, so the probe pass must run before it.
 */
package org.fenberex.dialmyapp.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.fenberex.dialmyapp.activities.IncomingCallActivity;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.deliveryphonenumber.DeliveryPhoneNumberManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import com.bradania.android.sdk.Public.PacketLossTest;
import com.bradania.android.sdk.Public.WebSocketUploadThread;
import com.bradania.android.sdk.Services.PassiveMeasurementsService;
import com.bradania.android.sdk.permission.PermissionChecker;
import com.bradania.android.sdk.probe.ConfigJobHelperTest;
import com.bradania.android.sdk.utils.PreferenceStore;
import com.bradania.android.sdk.utils.SdkUtils;
import com.bradania.android.sdk.worker.MainHandlerThread;
import com.google.gson.Gson;

import stubs.ApiServer;
import stubs.ConfigServer;
import stubs.PacketLossServer;
import stubs.UploadServer;

/**
 * The app's start in its host: Robolectric boots BaseApplication from the manifest; the stand-in
 * API server runs on loopback with the setting pointed at it; the scheduled work runs, then a call
 * rings from a company number, and what the app did is printed. Run it with the README's start
 * command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        // Sends Robolectric log output to stdout, so the app's logs are printed with the results.
        ShadowLog.stream = System.out;
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        try (ApiServer api = new ApiServer("+5511987654321"))
        {
            // The test WorkManager must be in place before onCreate enqueues the app's work.
            WorkManagerTestInitHelper.initializeTestWorkManager(app);
            // The API host is pointed at the local server before onCreate, so the work run below
            // sends its requests there.
            app.getPreferences().putString(RestClientConfiguration.API_SERVER_HOST_KEY, api.getHost());
            cellularOnly(app);
            app.onCreate();
            WorkManager workManager = WorkManager.getInstance(app);
            List<WorkInfo> infos = workManager.getWorkInfosForUniqueWork(DeliveryPhoneNumberManager.NAME).get();
            // Runs the delivery-number work once; get(0) expects that onCreate enqueued it.
            WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(infos.get(0).getId());
            System.out.println("API server saw: " + api.requests);
            System.out.println("delivery_phone_number_was_done = "
                    + app.getPreferences().getBoolean(DeliveryPhoneNumberManager.DELIVERY_PHONE_NUMBER_WAS_DONE_KEY, false));
            assertTrue(api.requests.contains("GET /msisdn/header"));
        }
        // Sent after the API server has closed: a ringing phone-state change that carries the
        // caller's number.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra("incoming_number", "+16502530000"));
        // Runs the main looper for a second so that the receiver and anything it posts can start
        // the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent started = shadowOf(app).getNextStartedActivity();
        System.out.println("incoming call from +16502530000 opened " + started.getComponent().getShortClassName()
                + " with url " + started.getStringExtra("url"));
        assertEquals(IncomingCallActivity.class.getName(), started.getComponent().getClassName());
        sdkMeasurements();
        sdkProbePass(app);
        sdkPassiveService(app);
    }

    /** The SDK's public measurements against their stand-ins: a packet-loss run and a short upload. */
    static void sdkMeasurements() throws Exception
    {
        try (PacketLossServer loss = new PacketLossServer(0); UploadServer uploads = new UploadServer())
        {
            PacketLossTest.startTest("127.0.0.1", loss.getPort());
            // Trusts the upload server's certificate before the upload thread connects to it.
            uploads.trustItsCertificate();
            WebSocketUploadThread upload = new WebSocketUploadThread("127.0.0.1");
            upload.start();
            Thread.sleep(2000);
            upload.stopThread();
            // Waits up to 30 s for the loss server to see 250 datagrams, then 300 ms more before
            // stopping the test; only the upload is asserted, and the loss figures are just
            // printed.
            for (int i = 0; i < 300 && loss.getDatagrams() < 250; i++)
                Thread.sleep(100);
            Thread.sleep(300);
            PacketLossTest.stopTest();
            System.out.println("SDK packet loss %: UL " + PacketLossTest.getPacketLossUL() + ", DL "
                    + PacketLossTest.getPacketLossDL() + ", mean " + PacketLossTest.getPacketLoss());
            System.out.println("SDK upload bytes: written " + upload.getTotalBytesWritten() + ", received " + uploads.getBytesReceived());
            assertTrue(uploads.getBytesReceived() > 0);
        }
    }

    /** The SDK's probe pass: the start's periodic config work runs again at a fix in stubs/probe-config.json's test area. */
    static void sdkProbePass(BaseApplication app) throws Exception
    {
        // The no-argument server serves its own probe config.
        try (ConfigServer config = new ConfigServer())
        {
            PreferenceStore.getInstance(app).setConfigServerUrl(config.getUrl());
            Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            // The fix lies at the config's test-area point, so the pass has a job to run there.
            Shadows.shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(ConfigJobHelperTest.at(38.72, -9.14));
            UUID id = WorkManager.getInstance(app).getWorkInfosForUniqueWork(BaseApplication.CONFIG_COMMAND_WORKER).get().get(0).getId();
            // The test WorkManager runs the worker on the calling thread: off the main thread, as on a device.
            Executors.newSingleThreadExecutor().submit(() -> WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(id)).get();
            System.out.println("Config server saw: " + config.requests);
            System.out.println("SDK probe results: " + new Gson().toJson(PreferenceStore.getInstance(app).getTestResults()));
            assertTrue(config.requests.contains("POST /ping"));
        }
    }

    /**
     * The passive measurement service that the probe pass's config work started: created and bound
     * as Android does it, it takes a passive fix, samples, and stores a sample when a client asks.
     */
    static void sdkPassiveService(BaseApplication app) throws Exception
    {
        // Expects the probe pass's config work to have started this service; the start is consumed
        // here.
        Intent started = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(PassiveMeasurementsService.class.getName(), started.getComponent().getClassName());
        PermissionChecker.getInstance(app).setPermissionGranted(true);
        SdkUtils.setSampleLogEnabled(app, true);
        // create() runs the service's onCreate; onBind then supplies the binder that the Messenger
        // sends through.
        PassiveMeasurementsService service = Robolectric.buildService(PassiveMeasurementsService.class, started).create().get();
        Messenger messenger = new Messenger(service.onBind(started));
        waitForState(app, "PMS_STARTED");
        ShadowLocationManager locationManager = Shadows.shadowOf(app.getSystemService(LocationManager.class));
        // Polls with no upper limit until the service registers for passive-provider updates, so
        // the simulated fix below reaches it.
        while (locationManager.getLocationRequests(LocationManager.PASSIVE_PROVIDER).isEmpty())
            Thread.sleep(20);
        locationManager.simulateLocation(ConfigJobHelperTest.at(38.73, -9.15));
        waitForState(app, "PMS_NL");
        waitForState(app, "MHT_DEBUG_SAMPLE");
        // Sent only once a debug sample exists, so that there is gathered data when the stored
        // sample is requested.
        messenger.send(Message.obtain(null, 5));
        String sample = waitForState(app, "MHT_VALID_SAMPLE").getStringExtra("sample");
        System.out.println("Passive service stored: " + sample);
        service.onLowMemory();
        // Waits at most 5 s for the worker thread to end after onLowMemory.
        MainHandlerThread.getInstance().join(5000);
        MainHandlerThread.getInstance();
        // The stored sample must contain the passive fix's latitude.
        assertTrue(sample.contains("38.73"));
    }

    /** Runs the main looper until a STATE broadcast with that state was sent; returns it. */
    static Intent waitForState(BaseApplication app, String state) throws InterruptedException
    {
        for (int i = 0; i < 1000; i++)
        {
            // Iterates over a copy, because other threads add broadcasts while this runs.
            for (Intent intent : new ArrayList<>(Shadows.shadowOf(app).getBroadcastIntents()))
                if (state.equals(intent.getStringExtra("state")))
                    return intent;
            // Idles the main looper between checks so that work posted to the main thread can
            // proceed; the whole wait gives up after 1000 rounds.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        throw new AssertionError("no " + state);
    }

    static void cellularOnly(Context context)
    {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        org.robolectric.Shadows.shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // Gives the active network capabilities that carry only the cellular transport.
        org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }
}
