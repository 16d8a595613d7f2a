package org.fenberex.dialmyapp.deliveryphonenumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class DeliveryPhoneNumberManagerTest
{
    private BaseApplication app;

    @Before
    public void setUp()
    {
        app = (BaseApplication) RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    private void connectWith(int transport)
    {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Starts the app as Android does and lets its scheduled work run once. */
    private void startAndRunScheduledWork(ApiServer api) throws Exception
    {
        app.getPreferences().putString(RestClientConfiguration.API_SERVER_HOST_KEY, api.getHost());
        app.onCreate();
        runScheduledWork();
    }

    private void runScheduledWork() throws Exception
    {
        WorkInfo info = WorkManager.getInstance(app).getWorkInfosForUniqueWork(DeliveryPhoneNumberManager.NAME).get().get(0);
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(info.getId());
    }

    private long scheduledPeriod() throws Exception
    {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(DeliveryPhoneNumberManager.NAME).get()
                .get(0).getPeriodicityInfo().getRepeatIntervalMillis();
    }

    @Test
    public void cellularOnlyRequestsHeaderAndSwitchesToMonthlyPeriod() throws Exception
    {
        connectWith(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertEquals(ValueReportingSubsystem.DEFAULT_NEED_TO_UPDATE_PERIOD, DeliveryPhoneNumberManager.getDefaultNeedToUpdatePeriod(app));
        try (ApiServer api = new ApiServer("+5511987654321"))
        {
            startAndRunScheduledWork(api);
            assertEquals(1, api.requests.size());
            // the next run finds the last update fresh and sends nothing
            runScheduledWork();
            assertEquals(1, api.requests.size());
        }
        assertTrue(app.getPreferences().getBoolean(DeliveryPhoneNumberManager.DELIVERY_PHONE_NUMBER_WAS_DONE_KEY, false));
        assertEquals(DeliveryPhoneNumberManager.NEW_UPDATE_PERIOD.longValue(), scheduledPeriod());
        assertEquals(DeliveryPhoneNumberManager.NEW_NEED_TO_UPDATE_PERIOD, DeliveryPhoneNumberManager.getDefaultNeedToUpdatePeriod(app));
    }

    @Test
    public void noNumberFromTheNetworkKeepsDailyPeriod() throws Exception
    {
        connectWith(NetworkCapabilities.TRANSPORT_CELLULAR);
        try (ApiServer api = new ApiServer(null))
        {
            startAndRunScheduledWork(api);
            assertEquals(1, api.requests.size());
        }
        assertFalse(app.getPreferences().getBoolean(DeliveryPhoneNumberManager.DELIVERY_PHONE_NUMBER_WAS_DONE_KEY, false));
        assertEquals(DeliveryPhoneNumberManager.DEFAULT_UPDATE_PERIOD.longValue(), scheduledPeriod());
    }

    @Test
    public void wifiSendsNothing() throws Exception
    {
        connectWith(NetworkCapabilities.TRANSPORT_WIFI);
        try (ApiServer api = new ApiServer("+5511987654321"))
        {
            startAndRunScheduledWork(api);
            assertTrue(api.requests.isEmpty());
        }
    }
}
