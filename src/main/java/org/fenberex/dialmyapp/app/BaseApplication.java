package org.fenberex.dialmyapp.app;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.bradania.android.sdk.Workers.ConfigWorker;

import org.fenberex.dialmyapp.api.IConfiguration;
import org.fenberex.dialmyapp.configuration.ConfigurationDefault;
import org.fenberex.dialmyapp.deliveryphonenumber.DeliveryPhoneNumberManager;
import org.fenberex.dialmyapp.phone.PhoneManager;

import java.util.concurrent.TimeUnit;

/**
 * The app: its configuration, its settings and the start of its background work.
 */
public class BaseApplication extends Application implements Configuration.Provider
{
    public static final String TAG = "App";
    /** Name and tag of the SDK's periodic probe pass. */
    public static final String CONFIG_COMMAND_WORKER = "CONFIG_COMMAND_WORKER";

    private IConfiguration configuration;
    private AppPreferences preferences;
    private ReceivingManager receivingManager;

    @Override
    public void onCreate()
    {
        super.onCreate();
        configuration = new ConfigurationDefault();
        preferences = new AppPreferences(this);
        i("start " + getPackageName());
        receivingManager = new ReceivingManager();
        // Registers the call receivers with receivingManager.
        new PhoneManager(this);
        WakeUpServiceJob.scheduleRepeatingJobWorkManager(DeliveryPhoneNumberManager.NAME,
                InjectingRef.getConfiguredUpdatePeriod(this, DeliveryPhoneNumberManager.NAME, WakeUpServiceJob.createSubsystem(this, DeliveryPhoneNumberManager.NAME).getDefaultUpdatePeriod()),
                DeliveryPhoneNumberManager.getDefaultNeedToUpdatePeriod(this),
                new Bundle(), DeliveryPhoneNumberManager.NEED_TO_BE_START, this);
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(CONFIG_COMMAND_WORKER, ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(ConfigWorker.class, 15, TimeUnit.MINUTES).addTag(CONFIG_COMMAND_WORKER).build());
    }

    public static void i(String message)
    {
        Log.i(TAG, message);
    }

    /**
     * The name the app gives itself on the network (the user agent's prefix).
     */
    public static String getPackageForNetwork(Context context)
    {
        return context.getPackageName();
    }

    public IConfiguration getConfiguration()
    {
        return configuration;
    }

    public AppPreferences getPreferences()
    {
        return preferences;
    }

    /**
     * Hands the intents AppReceiver gets to the call receivers.
     */
    public ReceivingManager getReceivingManager()
    {
        return receivingManager;
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration()
    {
        return new Configuration.Builder().setMinimumLoggingLevel(Log.INFO).build();
    }
}
