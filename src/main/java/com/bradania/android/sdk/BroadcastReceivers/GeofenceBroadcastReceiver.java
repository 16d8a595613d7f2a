/*
 * Reacts to geofence transitions by re-registering geofences and starting a one-time ConfigWorker.
 * onReceive checks the permission, the event error and the triggering location, then sorts the
 * triggering geofences into the "MainArea" and "BigArea" flags. It then runs the branch that
 * matches each flag and the transition. Geofence changes go through GeofenceManager, and worker
 * starts go through startConfigWorker, which does nothing while a config worker is already
 * scheduled. Exits from the main area also append the exit point to a JSON list in
 * PreferenceStore.
 */
package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.google.gson.Gson;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Workers.ConfigWorker;
import com.bradania.android.sdk.permission.PermissionChecker;
import com.bradania.android.sdk.probe.GeofenceManager;
import com.bradania.android.sdk.model.LocationData;
import com.bradania.android.sdk.utils.Analytics;
import com.bradania.android.sdk.utils.PreferenceStore;
import com.bradania.android.sdk.utils.SdkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The log file is set up before any logging here, so this receiver's own log lines reach
        // the file even when it is the first code the process runs.
        EDebug.initWritableLogs(context);
        Context applicationContext = context.getApplicationContext();
        // Without permission the receiver returns before the event is read, so no geofence or
        // worker is touched.
        if (!PermissionChecker.getInstance(applicationContext).isPermissionGranted()) {
            EDebug.l("GeofenceBroadcastReceiver::ProbeConfig - permission denied");
            Log.d(EDebug.VISIBLE_LOG_TAG, "03 - permission denied!");
            return;
        }

        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // A failed event is logged with its readable status code and dropped.
        if (geofencingEvent.hasError()) {
            EDebug.l("GeofenceBroadcastReceiver::onReceive(): " + GeofenceStatusCodes.getStatusCodeString(geofencingEvent.getErrorCode()));
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();
        Location triggeringLocation;
        try {
            // A null triggering location makes toString throw; the catch then returns, so the
            // steps below only ever run with a non-null location.
            triggeringLocation = geofencingEvent.getTriggeringLocation();
            EDebug.l("GeofenceBroadcastReceiver::onReceive():LOCATION -> " + triggeringLocation.toString());
        } catch (Exception e) {
            EDebug.l(e);
            return;
        }

        GeofenceManager geofenceManager = new GeofenceManager(applicationContext);

        boolean isTriggeredActiveGeofence = false;
        boolean isTriggeredBigGeofence = false;
        // One event can carry several geofences, so both flags can end up true. Request ids are
        // matched case-insensitively, and null or unknown ids are skipped.
        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            if (geofence.getRequestId() == null) {
                continue;
            }
            if (geofence.getRequestId().equalsIgnoreCase("MainArea")) {
                isTriggeredActiveGeofence = true;
            } else if (geofence.getRequestId().equalsIgnoreCase("BigArea")) {
                isTriggeredBigGeofence = true;
            }
        }

        // This name is used only in the analytics entry; transition codes other than the three
        // below are reported as "???".
        String transitionName = "???";
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            transitionName = "EXIT";
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            transitionName = "DWELL";
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            transitionName = "ENTER";
        }

        Analytics.getInstance().logEvent(applicationContext, Analytics.EventType.GEOFENCE_ON_RECEIVE_EVENT,
                "transition:" + transitionName + "|" +
                        "isTriggeredActiveGeofence:" + isTriggeredActiveGeofence + "|" +
                        "isTriggeredBigGeofence:" + isTriggeredBigGeofence);

        if (isTriggeredActiveGeofence) {
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_ACTIVE_ID: EXIT");

                // The exit point is stored before the main geofence is re-registered around it.
                saveTestPoint(applicationContext, triggeringLocation);

                // On a main-area EXIT, the main geofence is re-centred on the exit point and the
                // worker is forced; a DWELL below only starts an unforced worker.
                geofenceManager.registerActiveGeofence(triggeringLocation);
                startConfigWorker(applicationContext, triggeringLocation, true);

                // The counter is read, incremented and written back only when the test counter is
                // enabled, for example 7 becomes 8.
                if (SdkUtils.isTestCounterEnabled(applicationContext)) {
                    int testCounter = PreferenceStore.getInstance(applicationContext).getTestCounter();
                    PreferenceStore.getInstance(applicationContext).setTestCounter(++testCounter);
                }
            }
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_ACTIVE_ID: DWELL");

                startConfigWorker(applicationContext, triggeringLocation, false);

                if (SdkUtils.isTestCounterEnabled(applicationContext)) {
                    int testCounter = PreferenceStore.getInstance(applicationContext).getTestCounter();
                    PreferenceStore.getInstance(applicationContext).setTestCounter(++testCounter);
                }
            }
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_ACTIVE_ID: ENTER");
            }
        }

        if (isTriggeredBigGeofence) {
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_BIG_ID: EXIT");
                // Leaving the big area re-centres the big geofence on the exit point.
                geofenceManager.registerBigGeofence(triggeringLocation);
            }
        }

        // A big-area DWELL with no main-area trigger in the same event creates the main geofence
        // at this location and starts an unforced worker.
        if (!isTriggeredActiveGeofence && isTriggeredBigGeofence) {
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
                geofenceManager.registerActiveGeofence(triggeringLocation);

                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_BIG_ID: DWELL");
                startConfigWorker(applicationContext, triggeringLocation, false);
            }

            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                EDebug.l("GeofenceBroadcastReceiver::onReceive():GEOFENCE_BIG_ID: ENTER");
            }
        }

        // This runs after the branches for every transition type. It re-centres the big geofence
        // whenever the triggering point lies outside it.
        if (!geofenceManager.isInsideBigGeofence(applicationContext, triggeringLocation)) {
            EDebug.l("GeofenceBroadcastReceiver::onReceive():current location outside the BIG geofence. Register a new big geofence");
            geofenceManager.registerBigGeofence(triggeringLocation);
        }


    }

    /**
     * Queues one ConfigWorker run with the force flag and, when available, the location as JSON.
     * It does nothing when work under either config tag is already scheduled.
     */
    private void startConfigWorker(Context ctx, Location location, boolean forceStart) {
        EDebug.l("GeofenceBroadcastReceiver:startTest()");
        Context appCtx = ctx.getApplicationContext();
        Gson gson = new Gson();
        String locationJson = null;
        // If serialising fails, locationJson stays null and the worker is still started, only
        // without the location key.
        if (location != null) {
            try {
                locationJson = gson.toJson(LocationData.fromLocation(location));
            } catch (Exception e) {
                EDebug.l(e);
            }
        }

        // Neither the periodic tag nor the one-time tag may be scheduled, so a pending config run
        // is never replaced from here.
        if (SdkUtils.isWorkScheduled(appCtx, "CONFIG_COMMAND_WORKER") || SdkUtils.isWorkScheduled(appCtx, "CONFIG_COMMAND_WORKER_ONE_TIME")) {
            EDebug.l("! GeofenceBroadcastReceiver::startTest(): ConfigWorker SKIPPED");
            return;
        }

        // The shared static retry counter is reset before every new run that this method starts.
        ConfigWorker.retryCount = 0;
        Data.Builder data = new Data.Builder()
                .putBoolean(ConfigWorker.IS_FORCE_KEY, forceStart);

        Analytics.getInstance().logEvent(appCtx, Analytics.EventType.GEOFENCE_REQUEST_START_CONFIG_WORKER,
                "forceStart:" + forceStart + "|" +
                        "isLocation:" + (locationJson != null && !locationJson.isEmpty()));

        if (locationJson != null && !locationJson.isEmpty()) {
            data.putString(ConfigWorker.LOCATION_KEY, locationJson);
        }

        OneTimeWorkRequest workRequestOneTime = new OneTimeWorkRequest.Builder(ConfigWorker.class)
                .addTag("CONFIG_COMMAND_WORKER_ONE_TIME")
                .setInputData(data.build())
                .build();

        // Cancelling by tag and then enqueuing unique work with REPLACE leaves at most one request
        // under this name.
        WorkManager.getInstance(appCtx).cancelAllWorkByTag("CONFIG_COMMAND_WORKER_ONE_TIME");
        WorkManager.getInstance(appCtx).enqueueUniqueWork("CONFIG_COMMAND_WORKER_ONE_TIME", ExistingWorkPolicy.REPLACE, workRequestOneTime);
        EDebug.l("! GeofenceBroadcastReceiver::startTest(): ConfigWorker STARTED");
    }


    /**
     * Appends the location as a JSON object to the JSON array string in PreferenceStore and writes
     * the array back.
     */
    private void saveTestPoint(Context ctx, Location location) {
        LocationData locationData = LocationData.fromLocation(location);
        String savedTestPoints = PreferenceStore.getInstance(ctx).getTestPoints();
        JSONArray jsonArray = null;
        try {
            // No stored value starts a new array, so the first exit saves a list of one point.
            if (savedTestPoints != null) {
                jsonArray = new JSONArray(savedTestPoints);
            } else {
                jsonArray = new JSONArray();
            }
            JSONObject testPointJsonObj = new JSONObject(new Gson().toJson(locationData));
            jsonArray.put(testPointJsonObj);
        } catch (Exception e) {
            EDebug.l(e);
        }

        // If the stored string does not parse, jsonArray is still null here, so "[]" is saved and
        // the earlier points are dropped. If only the new point fails to convert, the parsed array
        // is saved unchanged.
        if (jsonArray == null) {
            jsonArray = new JSONArray();
        }

        String updatedTestPoints = jsonArray.toString();
        EDebug.l("saveTestPoints -> " + updatedTestPoints);
        PreferenceStore.getInstance(ctx).setTestPoints(updatedTestPoints);
    }
}
