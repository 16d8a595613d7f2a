package com.bradania.android.sdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LogEntry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class SdkBaseTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void dbLocationIsTheNewestSampleTakenOnTheCurrentWifi() throws Exception {
        String[] bssids = {"aa:bb:cc:dd:ee:01", "aa:bb:cc:dd:ee:01", "aa:bb:cc:dd:ee:02"};
        for (int i = 0; i < 3; i++) {
            Location location = new Location("gps");
            location.setLatitude(50 + i);
            location.setTime(1000L * i);
            LogEntry entry = new LogEntry();
            entry.timestamp = 1000L * i;
            entry.name = "logPassive";
            entry.data = SdkUtils.packJson(new JSONObject().put("WifiBssid", bssids[i]).put("Location", LocationHelper.toJson(location))).toString();
            offMain(() -> {
                AppDatabase.getInstance(app).logDao().insert(entry);
                return null;
            });
        }
        assertNull(offMain(() -> LocationHelper.getDbLocation(app)));

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssids[0]);
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        Location location = offMain(() -> LocationHelper.getDbLocation(app));
        assertEquals(51.0, location.getLatitude(), 0.0);
        assertEquals(1000L, location.getTime());
    }

    /** Room refuses queries on the main thread. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get();
    }
}
