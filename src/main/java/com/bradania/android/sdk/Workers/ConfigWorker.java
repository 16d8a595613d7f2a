/*
 * Blocks the worker thread on one ConfigJobHelper pass, then reads the static
 * ConfigJobHelper.currentLocation that pass left behind: a found location gets a big geofence
 * where none covers it, a missing one may send a forced request back to WorkManager, and otherwise
 * the passive service is started and the work succeeds.
 */
package com.bradania.android.sdk.Workers;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.model.LocationData;
import com.bradania.android.sdk.probe.ConfigJobHelper;
import com.bradania.android.sdk.probe.GeofenceManager;
import com.bradania.android.sdk.utils.LocationHelper;
import com.bradania.android.sdk.utils.SdkUtils;
import com.google.gson.Gson;

import java.util.concurrent.CountDownLatch;

/**
 * Runs one probe pass (ConfigJobHelper) at the location in LOCATION_KEY, or at a fresh fix, then
 * starts the passive measurements service. A forced run (IS_FORCE_KEY) that ends without a
 * location is retried up to MAX_RETRIES times.
 */
public class ConfigWorker extends Worker {

    public static final String IS_FORCE_KEY = "IS_FORCE_KEY";
    public static final String LOCATION_KEY = "LOCATION_KEY";
    private static final int MAX_RETRIES = 3;
    private static final String SERVICE = "com.bradania.android.sdk.Services.PassiveMeasurementsService";

    /** Retries of the current request; whoever enqueues a fresh one sets it to 0. */
    public static int retryCount;

    public ConfigWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        final Bundle state = new Bundle();
        state.putString("state", "CW_START");
        SdkUtils.sendStateBroadcast(context, state);

        final String locationJson = getInputData().getString(LOCATION_KEY);
        // LOCATION_KEY carries a LocationData as Gson JSON; only when it is absent is
        // LocationHelper asked for a fix.
        final Location location = locationJson != null
                ? new Gson().fromJson(locationJson, LocationData.class).toLocation()
                : LocationHelper.getLocation(context, 10000L);

        final CountDownLatch exited = new CountDownLatch(1);
        final ConfigJobHelper helper = new ConfigJobHelper();
        // The listener is set before initProbe, so an exit reported during initProbe still counts
        // the latch down and await returns at once.
        helper.setExitListener(exited::countDown);
        helper.initProbe(context, location);
        try {
            // await has no timeout: doWork continues only after the exit listener runs, and an
            // interrupt ends the work as failure without starting the service.
            exited.await();
        } catch (InterruptedException e) {
            return Result.failure();
        }

        final Location passLocation = ConfigJobHelper.currentLocation;
        if (passLocation == null) {
            // Example: a forced request with no location returns retry while retryCount goes 1, 2,
            // 3; the fourth run without a location falls through, starts the service and succeeds.
            // retryCount is static, so all runs in the process share it and it starts at 0 again
            // in a new process.
            if (getInputData().getBoolean(IS_FORCE_KEY, false) && retryCount < MAX_RETRIES) {
                retryCount++;
                EDebug.l("ConfigWorker::doWork(): no location, retry " + retryCount);
                return Result.retry();
            }
        } else {
            // The big geofence starts the geofence cycle where none covers this place yet.
            final GeofenceManager geofenceManager = new GeofenceManager(context);
            if (!geofenceManager.isInsideBigGeofence(context, passLocation)) {
                geofenceManager.registerBigGeofence(passLocation);
            }
        }

        try {
            // The service is named by a class-name string and started with an explicit intent; a
            // RuntimeException, such as the platform refusing a background start, is logged and
            // the work still succeeds.
            context.startService(new Intent().setClassName(context, SERVICE));
        } catch (RuntimeException e) {
            EDebug.l(e, "ConfigWorker::doWork(): passive service not started");
        }
        return Result.success();
    }
}
