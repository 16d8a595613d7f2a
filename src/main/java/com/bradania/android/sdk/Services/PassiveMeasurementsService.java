/*
 * Runs a bound background service that does passive network measurement. It first checks app
 * permission, the Wi-Fi-only setting, the background-testing setting and location permission, and
 * it stops the service if any check fails. A startup thread reads the service lifetime limits from
 * the loaded ProbeConfig, registers two broadcast receivers, and then starts several parts: an
 * observer thread that checks those limits every minute, a traffic-sampling thread, the
 * MainHandlerThread worker, activity-transition requests and passive location updates. Location
 * fixes can come from passive updates, a stored database fix, forced requests, client JSON or a
 * broadcast, and all of them reach one listener, which hands each fix to the worker and arms a
 * timeout thread. The static flags, the deadlines and the client list are shared between threads,
 * and finishService takes all of this down again.
 */
package com.bradania.android.sdk.Services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.gson.Gson;
import com.bradania.android.sdk.BroadcastReceivers.ActivityTransitionReceiver;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.model.ActiveRecognitionResult;
import com.bradania.android.sdk.model.LocationData;
import com.bradania.android.sdk.model.config.JobConfig;
import com.bradania.android.sdk.model.config.PingCommand;
import com.bradania.android.sdk.model.config.PingConfig;
import com.bradania.android.sdk.model.config.ProbeConfig;
import com.bradania.android.sdk.permission.PermissionChecker;
import com.bradania.android.sdk.probe.ActiveTimeTracker;
import com.bradania.android.sdk.probe.CrashHandler;
import com.bradania.android.sdk.probe.TrafficMeter;
import com.bradania.android.sdk.tools.location.LocationListener;
import com.bradania.android.sdk.tools.location.LocationProvider;
import com.bradania.android.sdk.tools.location.LocationTask;
import com.bradania.android.sdk.utils.Analytics;
import com.bradania.android.sdk.utils.ConfigLoader;
import com.bradania.android.sdk.utils.LocationHelper;
import com.bradania.android.sdk.utils.PreferenceStore;
import com.bradania.android.sdk.utils.SdkUtils;
import com.bradania.android.sdk.utils.StringEncoder;
import com.bradania.android.sdk.worker.EventState;
import com.bradania.android.sdk.worker.LocationInfo;
import com.bradania.android.sdk.worker.MainHandlerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Service provides passive measurement's processing function.
 */
public class PassiveMeasurementsService extends Service {

    /**
     * Static and volatile, so a write made by the active-tests receiver is visible to other
     * threads. It is set true or false only by the two ACTIVE_TEST broadcast actions.
     */
    public static volatile boolean activeTestWorking;
    /**
     * Set true on the "WST_STARTED" state and false on "WST_FINISHED", both received by the SDK
     * state receiver.
     */
    public static volatile boolean wifiTestRunning;
    /**
     * Starts true and is replaced by the "isLocation" extra of the LOCATION_REQUIRED broadcast.
     * When true, a null fix or a timeout with no stored fix calls stopCmd(1) on the worker. When
     * false, those cases only log.
     */
    public static boolean locationRequired = true;

    /**
     * In this class it is only read by the observer thread's config log.
     */
    public boolean useMls = true;

    /**
     * Static and shared by all instances. It is changed by the main-thread handler, by the
     * observer thread (dead clients) and by finishService, so it is a copy-on-write list that
     * each of them can walk while another changes it.
     */
    static List<Messenger> clients = new CopyOnWriteArrayList<>();
    /**
     * Binder returned by onBind. Each Message a client sends arrives in IncomingHandler, which is
     * created with no looper argument and so runs on the thread that constructs the service.
     */
    Messenger messenger = new Messenger(new IncomingHandler());

    /**
     * Kept in a field so finishService can unregister it. It stays null if the startup gates stop
     * the service before registration.
     */
    BroadcastReceiver activeTestsReceiver = null;
    BroadcastReceiver sdkStateReceiver = null;

    /**
     * Runs the 60 s limit check and location loop. stopThreads interrupts it and nulls the field.
     */
    Thread observerThread = null;
    /**
     * Counts down the location timeout after each fix. checkLocation reads its state to decide
     * whether a fix is still fresh.
     */
    Thread timeoutThread = null;
    Thread trafficThread = null;

    /**
     * The process-wide worker singleton, set by startWorkerThread. The location listener calls
     * into it without a null check, so the worker is started before passive updates are requested.
     */
    MainHandlerThread mainHandlerThread = null;

    /**
     * Timeout in milliseconds, taken from the config's seconds times 1000 (for example 30 s gives
     * 30000). It stays 0 when the config has no passive settings.
     */
    private long timeoutMs;

    LocationTask passiveLocationTask = null;
    LocationListener locationListener = null;

    /**
     * Lets the observer loop call startPassiveLocationUpdates again only while passive updates
     * have not been started.
     */
    boolean passiveLocationStarted = false;
    /**
     * Read once in onCreate from PreferenceStore. logLocationStatus uses it with maxValidTimeMs to
     * judge the last known fix.
     */
    private int minAccuracy;
    private long maxValidTimeMs;

    /**
     * Base time for the lifetime override in message 6, so a new lifetime is counted from service
     * creation, not from when the message arrives.
     */
    long startTime;

    /**
     * Static, and filled only while null, so a later instance in the same process keeps the
     * deadline set first. A new value can come only from message 6.
     */
    private static Long serviceEndTime;
    private static Long chargingEndTime;

    /**
     * The latest non-null fix from the listener. The traffic thread attaches it to "UT_DETECTED"
     * broadcasts.
     */
    Location lastLocation = null;
    /**
     * Built from the extras of an "ARE" state broadcast. In this class it is only written.
     */
    ActiveRecognitionResult activeRecognition = null;

    Gson gson = new Gson();

    /**
     * Records startTime, installs the crash handler and writable logs, and starts the active-time
     * tracker. It then reads the location thresholds and hands the rest of startup to a background
     * thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startTime = System.currentTimeMillis();

        // The uncaught-exception handler is process-wide, so a crash in any of the threads started
        // below goes to CrashHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));
        EDebug.initWritableLogs(getApplicationContext());
        EDebug.l("PassiveMeasurementsService::onCreate()");

        // The key must match the one stopped in onDestroy, so the tracked time covers the
        // service's whole life.
        ActiveTimeTracker.getInstance().start("F_PM_TOTAL_ACTIVE_TIME");

        minAccuracy = PreferenceStore.getInstance(getApplicationContext()).getMinAccuracy();
        maxValidTimeMs = PreferenceStore.getInstance(getApplicationContext()).getMaxValidTimeMs();

        startInitialization();
    }

    /**
     * Runs startup on its own thread because it loads the config and checks permissions. Each
     * failed gate calls finishService and returns before any receiver, thread or location task
     * exists.
     */
    private void startInitialization() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!PermissionChecker.getInstance(getApplicationContext()).isPermissionGranted()) {
                        EDebug.l("PassiveMeasurementsService::initPMS: PassiveWorker - permission denied");
                        finishService();
                        return;
                    }

                    if (PermissionChecker.getInstance(getApplicationContext()).isTestsWithWifiConnectionOnly()
                            && !SdkUtils.isConnectedWifi(getApplicationContext())) {
                        EDebug.l("PassiveMeasurementsService::initPMS: - TestsWithWifiConnectionOnly");
                        finishService();
                        return;
                    }

                    if (!PreferenceStore.getInstance(getApplicationContext()).getSettingsBackgroundNetworkTesting()) {
                        EDebug.l("PassiveMeasurementsService::initPMS: getSettingsBackgroundNetworkTesting == false");
                        finishService();
                        return;
                    }

                    if (!LocationHelper.isLocationPermissionGranted(getApplicationContext())) {
                        EDebug.l("@ PassiveMeasurementsService::initPMS() LocationPermission not allowed");
                        finishService();
                        return;
                    }

                    // Any exception from here through reading the settings is caught below. The
                    // deadlines then fall back to the 9-minute defaults and timeoutMs stays 0.
                    ProbeConfig probeConfig = ConfigLoader.load(getApplicationContext(), null, SdkUtils.getConfigSource());

                    if (probeConfig != null && probeConfig.getSettings() != null && probeConfig.getSettings().getPassiveSettings() != null) {
                        // init service living limit
                        if (serviceEndTime == null) {
                            // Example: a living time of 600 s gives now + 600000 ms. The observer
                            // compares this deadline with the clock when the phone is not plugged
                            // in.
                            serviceEndTime = System.currentTimeMillis()
                                    + probeConfig.getSettings().getPassiveSettings().getServiceLivingTimeSec(getApplicationContext()) * 1000L;
                        }
                        if (chargingEndTime == null) {
                            // Used in place of serviceEndTime whenever SdkUtils reports the phone
                            // as plugged in.
                            chargingEndTime = System.currentTimeMillis()
                                    + probeConfig.getSettings().getPassiveSettings().getServiceLivingTimeInChargingSec(getApplicationContext()) * 1000L;
                        }

                        // Unlike the deadlines, this is reloaded on every startup, with no null
                        // guard.
                        timeoutMs = probeConfig.getSettings().getPassiveSettings().getTimeoutSec(getApplicationContext()) * 1000L;
                    }
                } catch (Exception ex) {
                    EDebug.l(ex);
                }

                // The fallback is 9 × 60 × 1000 = 540000 ms. It applies when the config, its
                // settings or its passive settings are missing, or when loading threw.
                if (serviceEndTime == null) {
                    serviceEndTime = System.currentTimeMillis() + 9 * 60 * 1000L;
                }
                if (chargingEndTime == null) {
                    chargingEndTime = System.currentTimeMillis() + 9 * 60 * 1000L;
                }

                // Tells listeners on the SDK state action that passive measurement has begun. It
                // is sent only after all the gates have passed.
                Bundle pmsState = new Bundle();
                pmsState.putString("state", "PMS_STARTED");
                SdkUtils.sendStateBroadcast(getApplicationContext(), pmsState);

                Analytics.getInstance().logEvent(getApplicationContext(), Analytics.EventType.PASSIVE_SERVICE_START);
                EDebug.l("PassiveMeasurementsService::initPMS() SERVICE_LIVING_TIME -> " + (serviceEndTime - System.currentTimeMillis()));
                EDebug.l("PassiveMeasurementsService::initPMS() SERVICE_LIVING_TIME_IN_CHARGING -> " + (chargingEndTime - System.currentTimeMillis()));

                // init broadcasts listeners
                registerActiveTestsReceiver();
                registerSdkStateReceiver();

                // From here the order matters. The receivers are registered first, and the worker
                // is started and waited for before requestActivityTransitions and passive updates,
                // because the location listener calls mainHandlerThread directly.
                logLocationStatus();

                // The observer thread checks the deadlines at once. If they have already passed,
                // it ends the service before the rest of startup matters.
                startObserverThread();

                startTrafficThread();

                // init main handler thread
                startWorkerThread();

                requestActivityTransitions();

                // init passive location
                startPassiveLocationUpdates();
            }
        }).start();
    }

    /**
     * Tracks SDK state broadcasts. A state of "WST_STARTED" or "WST_FINISHED" toggles
     * wifiTestRunning. An "ARE" state builds an ActiveRecognitionResult from the int extras "at"
     * and "tt" and the long extra "ertn", each defaulting to -1 when absent. Any other state is
     * ignored.
     */
    private void registerSdkStateReceiver() {
        sdkStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // A broadcast with no extras or no "state" string is skipped, so the getString
                    // default of "" below is never used.
                    if (intent != null && intent.getExtras() != null && intent.getExtras().getString("state", null) != null) {
                        String state = intent.getExtras().getString("state", "");
                        if (state.contentEquals("WST_STARTED")) {
                            wifiTestRunning = true;
                        } else if (state.contentEquals("WST_FINISHED")) {
                            wifiTestRunning = false;
                        } else if (state.contentEquals("ARE")) {
                            EDebug.l("PassiveMeasurementsService::listenSDKStates(): Active recognition event");

                            Bundle bundle = intent.getExtras();
                            activeRecognition = new ActiveRecognitionResult(bundle.getInt("at", -1),
                                    bundle.getInt("tt", -1),
                                    bundle.getLong("ertn", -1));
                        }
                    }
                } catch (Exception ex) {
                    EDebug.l(ex);
                }
            }
        };

        IntentFilter filter = new IntentFilter(SdkUtils.STATE_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later the receiver is registered as not exported, so broadcasts
            // sent by other apps are not delivered to it.
            registerReceiver(sdkStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(sdkStateReceiver, filter);
        }
    }

    /**
     * Asks Play services for ENTER and EXIT of the named activity types that its transition API
     * takes, reported to ActivityTransitionReceiver as "ARE" states. A failure is logged.
     */
    private void requestActivityTransitions() {
        // Five activity types, each with ENTER and EXIT, give ten transitions in one request.
        final List<ActivityTransition> transitions = new ArrayList<>();
        for (int type : new int[]{DetectedActivity.IN_VEHICLE, DetectedActivity.ON_BICYCLE,
                DetectedActivity.STILL, DetectedActivity.WALKING, DetectedActivity.RUNNING}) {
            transitions.add(new ActivityTransition.Builder().setActivityType(type)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER).build());
            transitions.add(new ActivityTransition.Builder().setActivityType(type)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT).build());
        }
        try {
            // A failure reported by the returned task is logged through the failure listener. A
            // RuntimeException thrown while making the call is caught below instead.
            ActivityRecognition.getClient(getApplicationContext())
                    .requestActivityTransitionUpdates(new ActivityTransitionRequest(transitions), activityTransitionIntent(0))
                    .addOnFailureListener(e -> EDebug.l(e, "PassiveMeasurementsService: activity transitions not requested"));
        } catch (RuntimeException e) {
            EDebug.l(e, "PassiveMeasurementsService: activity transitions not requested");
        }
    }

    /**
     * Removes the request, if one was made, and cancels its pending intent.
     */
    private void removeActivityTransitions() {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, which means nothing
        // was requested, so there is nothing to remove.
        final PendingIntent pendingIntent = activityTransitionIntent(PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent == null) {
            return;
        }
        try {
            ActivityRecognition.getClient(getApplicationContext()).removeActivityTransitionUpdates(pendingIntent);
        } catch (RuntimeException e) {
            EDebug.l(e, "PassiveMeasurementsService: activity transitions not removed");
        }
        pendingIntent.cancel();
    }

    /**
     * Each call uses the same request code 0 and the same explicit intent, so request and removal
     * resolve to the same PendingIntent. FLAG_MUTABLE lets Play services attach the transition
     * result to the broadcast.
     */
    private PendingIntent activityTransitionIntent(int flags) {
        return PendingIntent.getBroadcast(getApplicationContext(), 0,
                new Intent(getApplicationContext(), ActivityTransitionReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE | flags);
    }

    /**
     * Listens for three app-local actions. The first two set or clear activeTestWorking. The third
     * updates locationRequired and, once the passive listener exists, pushes a null or placeholder
     * fix through it.
     */
    private void registerActiveTestsReceiver() {
        activeTestsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                EDebug.l("! listenActiveTestsChanges()");

                // An intent with no action is ignored. LOCATION_REQUIRED is acted on only when it
                // carries extras.
                if (intent != null && intent.getAction() != null) {
                    Bundle bundle = intent.getExtras();
                    EDebug.l("! listenActiveTestsChanges(): action -> " + intent.getAction());
                    if (intent.getAction().contentEquals("com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION")) {
                        activeTestWorking = true;
                    } else if (intent.getAction().contentEquals("com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION")) {
                        activeTestWorking = false;
                    } else if (intent.getAction().contentEquals("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION") && bundle != null) {
                        // A missing extra counts as required. When required, a null location is
                        // pushed (stopping the command). When not required, a placeholder Location
                        // with provider "DEBUG" is pushed, so commands restart as if a fix
                        // arrived. Before the passive listener exists only the flag changes.
                        locationRequired = bundle.getBoolean("isLocation", true);
                        if (locationListener == null) {
                            return;
                        }
                        if (locationRequired) {
                            locationListener.onLocationChanged(null);
                        } else {
                            EDebug.l("*DEBUG -> DUMMY LOCATION: onCreate");
                            Location dummyLocation = new Location("DEBUG");
                            locationListener.onLocationChanged(dummyLocation);
                        }
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bradania.android.sdk.ACTIVE_TEST_IS_WORKING_ACTION");
        filter.addAction("com.bradania.android.sdk.ACTIVE_TEST_FINISHED_ACTION");
        filter.addAction("com.bradania.android.sdk.LOCATION_REQUIRED_ACTION");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(activeTestsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(activeTestsReceiver, filter);
        }
    }

    /**
     * Only logs; it changes no state. The last known fix and the database fix are checked only
     * when location permission is missing or location is off. Example: permission granted,
     * location off and a valid last fix log "not_enabled" and "mls_location", but not
     * "none_location".
     */
    private void logLocationStatus() {
        boolean allowedGeoPermission = LocationHelper.isLocationPermissionGranted(getApplicationContext());
        boolean locationEnabled = LocationHelper.isLocationEnabled(getApplicationContext());
        boolean mlsLocationValid = false;
        boolean validEventFromWifi = false;

        if (!allowedGeoPermission || !locationEnabled) {
            Location currLocation = LocationHelper.getLastLocation(getApplicationContext(), false);
            mlsLocationValid = LocationHelper.isLocationValid(currLocation, minAccuracy, maxValidTimeMs);

            // check by wifi
            if (LocationHelper.getDbLocation(getApplicationContext()) != null) {
                validEventFromWifi = true;
            }
        }

        if (!allowedGeoPermission) {
            EDebug.l("@ PassiveMeasurementsService: PMServ_disallowed_location_perm");
        }
        if (!locationEnabled) {
            EDebug.l("@ PassiveMeasurementsService: PMServ_location_not_enabled");
        }
        if (mlsLocationValid) {
            EDebug.l("@ PassiveMeasurementsService: PMServ_mls_location");
        }
        if (validEventFromWifi) {
            EDebug.l("@ PassiveMeasurementsService: PMServ_db_location");
        }
        // "none_location" means location is unusable and neither fallback gave a fix.
        if ((!allowedGeoPermission || !locationEnabled) && !mlsLocationValid && !validEventFromWifi) {
            EDebug.l("@ PassiveMeasurementsService: PMServ_none_location");
        }
    }

    /**
     * Looks for a fix when no timeout is pending, that is when timeoutThread is null or
     * terminated. A live timeout thread means the listener took a fix within the last timeoutMs. A
     * stored database fix wins. Otherwise an active request is made only if LocationInfo sets
     * forceLocationRequest.
     */
    private void checkLocation() {
        // LocationInfo is read on the calling thread, before the worker thread starts, and the
        // worker only reads the captured value.
        final LocationInfo locationInfo = EventState.getInstance().getLocationInfo(getApplicationContext());
        if (timeoutThread == null || timeoutThread.getState() == Thread.State.TERMINATED) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Location cachedLocation = LocationHelper.getDbLocation(getApplicationContext());
                    if (cachedLocation != null) {
                        EDebug.l("PassiveMeasurementsService::checkLocation() -> USE WIFI LOCATION FROM DB");
                        EDebug.l("@ PassiveMeasurementsService: PMServ_db_location_3");
                        // Guarded because checkLocation can run from the observer before
                        // startPassiveLocationUpdates has set the listener.
                        if (locationListener != null) {
                            locationListener.onLocationChanged(cachedLocation);
                        }
                    } else {
                        if (locationInfo.forceLocationRequest) {
                            Analytics.getInstance().logEvent(getApplicationContext(), Analytics.EventType.PASSIVE_SERVICE_FORCE_REQUEST_LOCATION);
                            EDebug.l("PassiveMeasurementsService::checkLocation(): active location START");
                            requestLocation();
                        }
                    }
                }
            }).start();
        } else {
            EDebug.l("PassiveMeasurementsService::checkLocation() -> something happens. No need Wifi location");
        }
    }

    /**
     * Makes one active request through LocationHelper and forwards the result into the passive
     * listener, so a forced fix takes the same path as a passive one. A failure is only logged.
     */
    private void requestLocation() {
        EDebug.l("PassiveMeasurementsService::requestLocation()");

        LocationHelper.requestLocation(getApplicationContext(), new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                locationListener.onLocationChanged(location);
            }

            @Override
            public void onFailed(String message) {
                EDebug.l("PassiveMeasurementsService::requestLocation():onFailed: " + message);
            }
        });
    }

    /**
     * Creates the passive location task, tagged "SC_PASSIVE", and the single listener that every
     * location source feeds. The listener can be called from the location task, the checkLocation
     * and timeout threads, the broadcast receiver and the message handler.
     */
    private void startPassiveLocationUpdates() {
        EDebug.l("PassiveMeasurementsService::startPassiveLocationUpdates()");

        passiveLocationTask = LocationProvider.create(getApplicationContext(), "SC_PASSIVE");

        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // For a non-null fix: remember it, broadcast "PMS_NL", give it to the worker, stop
                // the current command with code 2 and start a new one. Then restart the timeout
                // countdown from this fix.
                if (location != null) {
                    EDebug.l("! locationChanged:: NEW LOCATION -> " + location.toString());
                    lastLocation = location;
                    Bundle newLocationState = new Bundle();
                    newLocationState.putString("state", "PMS_NL");
                    SdkUtils.sendStateBroadcast(getApplicationContext(), newLocationState);
                    mainHandlerThread.setLocation(location);
                    mainHandlerThread.stopCmd(2);
                    mainHandlerThread.startCmd();
                    startTimeoutThread();
                } else {
                    EDebug.l("@ locationChanged:: NEW LOCATION -> NULL");
                    // A null fix stops the worker's command with code 1 only while location is
                    // required.
                    if (locationRequired) {
                        mainHandlerThread.stopCmd(1);
                    } else {
                        EDebug.l("! locationChanged:: Location is not required");
                    }
                }
            }

            @Override
            public void onFailed(String message) {
                EDebug.l("@ PassiveMeasurementsService::startPassiveLocationUpdates():onFailed: " + message);
            }
        };
        passiveLocationTask.requestUpdates(10000L, locationListener);
        // Marks the task as started so the observer does not create another. The checkLocation
        // call that follows tries for a stored or forced fix right away instead of waiting for the
        // first passive update.
        passiveLocationStarted = true;
        checkLocation();
    }

    /**
     * Interrupts any previous countdown, so each fix restarts it. Example: with timeoutMs = 30000,
     * fixes at 0 s and 20 s leave one countdown that ends at 50 s. When it ends, a stored database
     * fix is pushed through the listener, which starts a new countdown. With no stored fix, the
     * command stops only while location is required.
     */
    private void startTimeoutThread() {
        EDebug.l("MainHandlerThread::TimeoutThread - START");
        if (timeoutThread != null) {
            timeoutThread.interrupt();
        }

        timeoutThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    EDebug.l("! MainHandlerThread::timeoutThread: " + timeoutMs + " ms. - WORKING...");
                    Thread.sleep(timeoutMs);
                    EDebug.l("! MainHandlerThread::timeoutThread: " + timeoutMs + " ms. - DONE!");

                    Location cachedLocation = LocationHelper.getDbLocation(getApplicationContext());
                    if (cachedLocation != null && locationListener != null) {
                        EDebug.l("@ PassiveMeasurementsService: PMServ_db_location_2");
                        locationListener.onLocationChanged(cachedLocation);
                    } else {
                        if (locationRequired) {
                            mainHandlerThread.stopCmd(1);
                        } else {
                            EDebug.l("! MainHandlerThread::timeoutThread:: Location is not required");
                        }
                    }
                } catch (InterruptedException ignored) {
                } catch (Exception ex) {
                    EDebug.l(ex);
                } finally {
                    EDebug.l("MainHandlerThread::TimeoutThread - EXIT");
                }
            }
        });

        try {
            timeoutThread.start();
        } catch (Exception ex) {
            EDebug.l(ex);
            if (timeoutThread != null) {
                timeoutThread.interrupt();
                timeoutThread = null;
            }
        }
    }

    /**
     * Gets the worker singleton and gives it the application context before starting it, so the
     * worker has a context from its first message.
     */
    private void startWorkerThread() {
        EDebug.l("MainHandlerThread::startWorkerThread()");
        mainHandlerThread = MainHandlerThread.getInstance();
        mainHandlerThread.setContext(getApplicationContext());

        try {
            EDebug.l("!= MainHandlerThread:: STATE -> " + mainHandlerThread.getState());
            // start() on an already started thread throws, and the catch skips the wait. Otherwise
            // it polls every 10 ms until the handler exists, so later setLocation and startCmd
            // calls have a handler.
            mainHandlerThread.start();
            while (!mainHandlerThread.isHandlerReady()) {
                EDebug.l("!= MainHandlerThread:: STARTING...");
                Thread.sleep(10);
            }
            EDebug.l("!= MainHandlerThread:: INITIALIZED!");
        } catch (Exception ex) {
            EDebug.l("!= MainHandlerThread:: ALREADY RUNNING...?");
            EDebug.l(ex);
        }
    }

    /**
     * Returns true once the deadline for the current power state has passed or LocationInfo
     * reports the collection limit as reached. A null plug state counts as not plugged. Both
     * deadlines are filled before the observer starts, so they are non-null here. Example: with
     * serviceEndTime at start + 540000 ms and the phone unplugged, a check at start + 540001
     * returns true.
     */
    private boolean reachedMaxCollectionTime() {
        boolean timerIsOver = false;
        try {
            Boolean isPhonePlugged = SdkUtils.isPhonePlugged(getApplicationContext());
            if (isPhonePlugged != null && isPhonePlugged) {// check if phone charging
                timerIsOver = System.currentTimeMillis() > chargingEndTime;
            } else {
                timerIsOver = System.currentTimeMillis() > serviceEndTime;
            }

            LocationInfo locationInfo = EventState.getInstance().getLocationInfo(getApplicationContext());
            if (locationInfo.reachedMaxCollectionTime) {// if we have already collect max limit
                EDebug.l("!!! PassiveMeasurementsService::startCounterThread: reachMaxCollectionTime == true");
                Analytics.getInstance().logEvent(getApplicationContext(), Analytics.EventType.PASSIVE_SERVICE_REACH_MAX_COLLECTION_TIME);
                timerIsOver = true;
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
        return timerIsOver;
    }

    /**
     * Written only by the observer thread. It is incremented once per loop and sent to clients as
     * arg1 of what-3 messages.
     */
    int counter = 0;

    /**
     * Loops until interrupted or a limit is reached. The limit is checked before and after each 60
     * s sleep, so a deadline that passes during the sleep ends the service before another location
     * attempt. handleTimeout runs on this thread and then the loop breaks. An interrupt during the
     * sleep also ends the loop.
     */
    private void startObserverThread() {
        observerThread = new Thread(new Runnable() {
            @Override
            public void run() {

                while (!Thread.interrupted()) {
                    ++counter;
                    EDebug.l("#### ObserverThread: PassiveMeasurementsService:: size: " + clients.size() + " counter: " + counter);

                    if (reachedMaxCollectionTime()) {
                        handleTimeout();
                        break;
                    }

                    try {
                        Thread.sleep(60 * 1000L);
                    } catch (Exception ex) {
                        EDebug.l(ex);
                        break;
                    }

                    EDebug.l("==== Config props =====");
                    EDebug.l("MIN_ACCURACY -> " + minAccuracy);
                    EDebug.l("MAX_VALID_TIME_MS -> " + maxValidTimeMs);
                    EDebug.l("USE_MLS -> " + useMls);
                    EDebug.l("=======================");

                    try {
                        if (reachedMaxCollectionTime()) {
                            handleTimeout();
                            break;
                        }

                        // Also restarts passive updates if they were never started. A failure here
                        // is logged and the loop still notifies clients.
                        checkLocation();

                        if (!passiveLocationStarted) {
                            startPassiveLocationUpdates();
                        }
                    } catch (Exception ex) {
                        EDebug.l(ex);
                    }

                    // notify clients about the counter; drop the ones that are gone
                    for (Messenger client : clients) {
                        try {
                            // Each client gets what 3 with the loop counter as arg1. Iterating the
                            // copy-on-write list walks a snapshot, so removing a client inside the
                            // loop is allowed.
                            client.send(Message.obtain(null, 3, counter, 0));
                        } catch (RemoteException e) {
                            clients.remove(client);
                        } catch (Exception e) {
                            EDebug.l(e);
                        }
                    }
                }
            }
        });
        observerThread.start();
    }

    /**
     * Starts only if the config has a job listing this app's package with a command whose settings
     * contain "PING|". Every second it checks whether the interval has passed since the last idle
     * report. If so, it samples traffic with a TrafficMeter. When no traffic is detected, it
     * broadcasts "UT_DETECTED", with the encoded last fix when one exists.
     */
    private void startTrafficThread() {
        if (null != trafficThread) trafficThread.interrupt();

        trafficThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ProbeConfig probeConfig = ConfigLoader.load(getApplicationContext(), null, SdkUtils.getConfigSource());
                    if (probeConfig == null || probeConfig.getJobs() == null || probeConfig.getJobs().isEmpty()) {
                        EDebug.l("@ PassiveMeasurementsService::startTrafficThread: invalid config or jobs");
                        return;
                    }

                    boolean hasPingCmd = false;
                    String ownPackageName = getApplicationContext().getPackageName();

                    // The labelled break leaves both loops at the first matching command.
                    outerloop:
                    for (JobConfig job : probeConfig.getJobs()) {
                        if (job.getAppIds().contains(ownPackageName)) {
                            for (PingCommand cmd : job.getCommands()) {
                                if (cmd.getSettings().contains("PING|")) {
                                    hasPingCmd = true;
                                    break outerloop;
                                }
                            }
                        }
                    }

                    if (!hasPingCmd) {
                        EDebug.l("! PassiveMeasurementsService::startTrafficThread: no PING command in the config. SKIP TrafficLogic");
                        return;
                    }

                    // The default is 60 s. A PingConfig for this package with an interval
                    // overrides it, for example 120 s gives 120000 ms.
                    long intervalMsBetweenPingCommands = 60000L;

                    if (probeConfig.getSettings() != null && probeConfig.getSettings().getPassiveSettings() != null
                            && probeConfig.getSettings().getPassiveSettings().getPingConfig(getApplicationContext().getPackageName()) != null) {
                        PingConfig pingConfig = probeConfig.getSettings().getPassiveSettings().getPingConfig(getApplicationContext().getPackageName());
                        if (pingConfig.getIntervalSec() != null) {
                            intervalMsBetweenPingCommands = pingConfig.getIntervalSec() * 1000L;
                        }
                    }

                    EDebug.l("PassiveMeasurementsService::startTrafficThread: intervalMsBetweenPingCommands = " + intervalMsBetweenPingCommands);

                    long previousTrafficTest = 0L;

                    while (!Thread.interrupted()) {
                        // An interrupt makes this sleep throw, and the outer catch then ends the
                        // thread. This is how stopThreads stops it.
                        Thread.sleep(1000L);
                        // previousTrafficTest starts at 0, so the first sample is taken right
                        // after the first 1 s sleep.
                        if (previousTrafficTest + intervalMsBetweenPingCommands > System.currentTimeMillis())
                            continue;

                        // A one-element array lets the anonymous callback hand its sample back to
                        // this thread.
                        final TrafficMeter.TrafficSample[] receivedSample = {null};
                        final TrafficMeter trafficMeter = new TrafficMeter();
                        trafficMeter.start(new TrafficMeter.Callback() {
                            @Override
                            public void onSampleReady(TrafficMeter.TrafficSample sample) {
                                receivedSample[0] = sample;
                            }
                        });

                        // Waits up to the meter's duration plus 2 s, polling every 100 ms, and
                        // stops early once a sample arrives.
                        final long finishOfTraffic = System.currentTimeMillis() + trafficMeter.getDuration() + 2000L;
                        while (finishOfTraffic > System.currentTimeMillis()) {
                            if (null != receivedSample[0]) break;
                            SdkUtils.sleep(100L);
                        }

                        // With no sample the timer is not reset, so sampling is tried again one
                        // second later.
                        if (receivedSample[0] == null) {
                            EDebug.l("@ PassiveMeasurementsService::startTrafficThread: receivedSample[0] == null");
                            continue;
                        }

                        // Only a sample with no traffic is reported and resets the timer. While
                        // traffic is present, a new sample is taken every second.
                        if (!receivedSample[0].isTrafficDetected()) {
                            EDebug.l("PassiveMeasurementsService::startTrafficThread: DetectedNoTraffic|RxSpeed=" + receivedSample[0].getRxSpeed() + "|TxSpeed=" + receivedSample[0].getTxSpeed());
                            Bundle trafficState = new Bundle();
                            trafficState.putString("state", "UT_DETECTED");

                            String locationJsonStr = null;
                            try {
                                if (lastLocation != null) {
                                    // The fix is turned into JSON through LocationData and then
                                    // passed through StringEncoder. If either step fails, the
                                    // broadcast is sent without the "l" extra.
                                    locationJsonStr = gson.toJson(LocationData.fromLocation(lastLocation));
                                    locationJsonStr = StringEncoder.encode(locationJsonStr);
                                }
                            } catch (Exception ex2) {
                                EDebug.l(ex2);
                            }

                            if (locationJsonStr != null) {
                                EDebug.l("PassiveMeasurementsService::startTrafficThread(): locationJsonStr -> " + locationJsonStr);
                                trafficState.putString("l", locationJsonStr);
                            }

                            SdkUtils.sendStateBroadcast(getApplicationContext(), trafficState);
                            previousTrafficTest = System.currentTimeMillis();
                        }
                    }
                } catch (Exception ex) {
                    EDebug.l(ex);
                }
            }
        });

        trafficThread.start();
    }

    /**
     * Called only from the observer thread when reachedMaxCollectionTime is true. finishService,
     * and with it onDestroy, therefore run on that thread.
     */
    private void handleTimeout() {
        EDebug.l("!!! PassiveService timeout. KILL SERVICE!");
        try {
            EDebug.l("!!! PassiveService timeout. ...BUT LET'S TRY TO SAVE ALL DATA BEFORE");
            // Asks the worker to save, then waits 3 s before finishService quits it, giving the
            // save time to run.
            if (mainHandlerThread != null) {
                mainHandlerThread.saveCurrent();
                Thread.sleep(3 * 1000);
            }
        } catch (Exception ex) {
            EDebug.l(ex);
        }
        finishService();
    }

    /**
     * Handles client messages on the service's Messenger by their what code. 1 registers a client,
     * 2 unregisters one, 4 replies with the mode, 5 forces a save and 6 changes the lifetime. Any
     * other code goes to Handler's default.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // register client
                    try {
                        // Codes 1 and 6 expect msg.obj to be a Bundle. For code 1, a different obj
                        // is caught and logged, and registration of replyTo still happens below.
                        String customerTag = ((Bundle) msg.obj).getString("customerTag");
                        String customerID = ((Bundle) msg.obj).getString("customerID");
                        String uniqueID = ((Bundle) msg.obj).getString("uniqueID");
                        String locationStr = ((Bundle) msg.obj).getString("locationStr");

                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: customerTag -> " + customerTag);
                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: customerID -> " + customerID);
                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: uniqueID -> " + uniqueID);
                        EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: locationStr -> " + locationStr);

                        // Before the worker exists, these IDs are logged but not stored.
                        if (mainHandlerThread != null) {
                            mainHandlerThread.setUniqueId(uniqueID);
                            mainHandlerThread.setCustomerTag(customerTag);
                            mainHandlerThread.setCustomerId(customerID);
                        }

                        // A non-empty locationStr is parsed as LocationData JSON. A fix that
                        // parses is pushed through the passive listener as if it had just arrived.
                        if (locationStr != null && !locationStr.isEmpty()) {

                            Location location = null;
                            try {
                                // get the location from the JSON
                                location = new Gson().fromJson(locationStr, LocationData.class).toLocation();
                            } catch (Exception ex) {
                                EDebug.l(ex);
                            }

                            if (location != null) {
                                if (locationListener != null) {
                                    locationListener.onLocationChanged(location);
                                    EDebug.l("IncomingHandler::MSG_REGISTER_CLIENT: Valid locationListener");
                                } else {
                                    EDebug.l("@ IncomingHandler::MSG_REGISTER_CLIENT: INVALID locationListener!!!");
                                }
                            }
                        }
                    } catch (Exception ex) {
                        EDebug.l(ex);
                    }

                    try {
                        if (msg.replyTo != null) {
                            // A message without replyTo is not added, so that sender gets no
                            // counter updates.
                            clients.add(msg.replyTo);
                        }

                        for (Messenger client : clients) {
                            EDebug.l(client.toString());
                        }
                    } catch (Exception ex) {
                        EDebug.l(ex);
                    }
                    break;
                case 2: // unregister client
                    // Messenger equality compares the underlying binder, so a new Messenger that
                    // wraps the same binder removes the stored entry.
                    clients.remove(msg.replyTo);
                    break;
                case 6: // change service living time
                    EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME");
                    long serviceLivingTime = ((Bundle) msg.obj).getLong("serviceLivingTime");
                    EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME: newServiceLivingTime -> " + serviceLivingTime);
                    // The value is in milliseconds counted from startTime, and zero or negative
                    // values are ignored. Example: with startTime T and 300000, both deadlines
                    // become T + 300000. The observer then notices at its next check, which can be
                    // up to 60 s later.
                    if (serviceLivingTime > 0) {
                        EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME: time BEFORE -> " + serviceEndTime + " | " + chargingEndTime);
                        serviceEndTime = startTime + serviceLivingTime;
                        chargingEndTime = startTime + serviceLivingTime;
                        EDebug.l("IncomingHandler::MSG_CHANGE_SERVICE_LIVING_TIME: time AFTER -> " + serviceEndTime + " | " + chargingEndTime);
                    }
                    break;
                case 5: // force save data
                    EDebug.l("IncomingHandler::MSG_FORCE_SAVE_DATA");
                    if (mainHandlerThread != null) {
                        mainHandlerThread.saveCurrent();
                    }
                    break;
                case 4: // reply with the service mode
                    try {
                        // Replies with what 4 and arg1 = arg2 = 1. If replyTo is null, the call
                        // fails and the error is logged.
                        msg.replyTo.send(Message.obtain(null, 4, 1, 1));
                    } catch (Exception ex) {
                        EDebug.l(ex);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        EDebug.l("PassiveMeasurementsService::onBind(): " + intent);
        // Every binding gets the same Messenger, so all clients share the one IncomingHandler.
        return messenger.getBinder();
    }

    /**
     * Quits the worker if it was started, which ends the processing of any command it is running.
     */
    private void finishMainHandlerThread() {
        if (mainHandlerThread != null) {
            mainHandlerThread.quit();
            EDebug.l("===! PassiveMeasurementsService::finishMainHandlerThread()");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Clearing the app's task from recents ends the service, its threads and the process.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        EDebug.l("@@@ PassiveMeasurementsService::onTaskRemoved(): " + rootIntent);
        finishService();
    }

    /**
     * Treats low memory as a reason to shut down fully, not just to trim caches.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        EDebug.l("@@@ PassiveMeasurementsService::onLowMemory()");
        finishService();
    }

    /**
     * Stops the active-time tracker under the key started in onCreate and logs the destroy event.
     * It then kills the app's own process, which also ends any threads still running.
     */
    @Override
    public void onDestroy() {
        ActiveTimeTracker.getInstance().stop(getApplicationContext(), "F_PM_TOTAL_ACTIVE_TIME");

        try {
            Analytics.getInstance().logEvent(getApplicationContext(), Analytics.EventType.PASSIVE_SERVICE_ON_DESTROY);
            EDebug.l("@@@ PassiveMeasurementsService::onDestroy(): KILL PROCESS");
            android.os.Process.killProcess(android.os.Process.myPid());
        } catch (Exception ex) {
            EDebug.l(ex);
        }

        super.onDestroy();
    }

    /**
     * Takes the service down in a fixed order: location updates, worker, threads, receivers,
     * activity transitions, then the client list. It can run on the startup thread, the observer
     * thread or the main thread.
     */
    private void finishService() {
        try {
            EDebug.l("@@@ PassiveMeasurementsService::finishService()");

            if (passiveLocationTask != null) {
                passiveLocationTask.stop();
            }
            finishMainHandlerThread();
            stopThreads();

            // Each receiver is unregistered in its own try, so an error on one, such as a second
            // unregister after an earlier finishService, does not skip the other.
            try {
                if (activeTestsReceiver != null) {
                    unregisterReceiver(activeTestsReceiver);
                }
            } catch (Exception ex) {
                EDebug.l(ex);
            }

            try {
                if (sdkStateReceiver != null) {
                    unregisterReceiver(sdkStateReceiver);
                }
            } catch (Exception ex) {
                EDebug.l(ex);
            }

            removeActivityTransitions();

            // Clearing the static list drops every client in the process, not just those of this
            // instance.
            clients.clear();
        } catch (Exception ex) {
            EDebug.l(ex);
        }

        try {
            // stopSelf is followed by a direct onDestroy call, so the process is killed now and
            // not when the system destroys the service.
            stopSelf();
            onDestroy();
        } catch (Exception ex) {
            EDebug.l(ex);
        }
    }

    /**
     * The fields are nulled after interrupting. checkLocation treats a null timeoutThread as
     * idle.
     */
    private void stopThreads() {
        // stop location updates
        if (passiveLocationTask != null) {
            passiveLocationTask.stop();
        }

        // stop traffic thread
        if (trafficThread != null) {
            // The interrupt ends the traffic thread through its 1 s sleep.
            trafficThread.interrupt();
            trafficThread = null;
        }

        // stop observer thread
        if (observerThread != null) {
            // If stopThreads runs on the observer thread itself, this only sets that thread's
            // interrupt flag, and the current pass carries on.
            observerThread.interrupt();
            observerThread = null;
        }

        // stop timeout
        if (timeoutThread != null) {
            timeoutThread.interrupt();
            timeoutThread = null;
        }
    }
}
