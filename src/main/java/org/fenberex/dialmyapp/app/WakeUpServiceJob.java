package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.deliveryphonenumber.DeliveryPhoneNumberManager;

/**
 * Runs a ValueReportingSubsystem, by its name, as WorkManager periodic work. A run is skipped
 * while the subsystem's last update is younger than its need-to-update period.
 */
public class WakeUpServiceJob extends Worker
{
    static final String KEY_NAME = "subsystem_name";
    static final String KEY_NEED_TO_UPDATE_PERIOD = "need_to_update_period";

    public WakeUpServiceJob(@NonNull Context context, @NonNull WorkerParameters params)
    {
        super(context, params);
    }

    /**
     * Schedules (or reschedules) the subsystem every updatePeriod ms; without needToBeStart the
     * first run waits one period.
     */
    public static void scheduleRepeatingJobWorkManager(String name, Long updatePeriod, Long needToUpdatePeriod, Bundle extras, boolean needToBeStart, BaseApplication application)
    {
        Data data = new Data.Builder()
                .putString(KEY_NAME, name)
                .putLong(KEY_NEED_TO_UPDATE_PERIOD, needToUpdatePeriod)
                .build();
        PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(WakeUpServiceJob.class, updatePeriod, TimeUnit.MILLISECONDS)
                .setInputData(data)
                .addTag(name);
        if (!needToBeStart)
            builder.setInitialDelay(updatePeriod, TimeUnit.MILLISECONDS);
        BaseApplication.i("schedule " + name + " every " + updatePeriod + " ms");
        WorkManager.getInstance(application).enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.UPDATE, builder.build());
    }

    static ValueReportingSubsystem createSubsystem(Context context, String name)
    {
        if (DeliveryPhoneNumberManager.NAME.equals(name))
            return new DeliveryPhoneNumberManager(context);
        return null;
    }

    @NonNull
    @Override
    public Result doWork()
    {
        String name = getInputData().getString(KEY_NAME);
        ValueReportingSubsystem subsystem = createSubsystem(getApplicationContext(), name);
        if (subsystem == null)
            return Result.failure();
        long needToUpdatePeriod = getInputData().getLong(KEY_NEED_TO_UPDATE_PERIOD, 0);
        if (System.currentTimeMillis() - subsystem.getLastUpdateValue() < needToUpdatePeriod)
        {
            BaseApplication.i(name + " is up to date");
            return Result.success();
        }
        subsystem.run();
        return Result.success();
    }
}
