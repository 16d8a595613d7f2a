package com.bradania.android.sdk.worker.modules;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bradania.android.sdk.model.subscription.SubscriptionState;
import com.bradania.android.sdk.utils.SdkUtils;
import com.bradania.android.sdk.worker.SampleModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Wi-Fi link while the device is on Wi-Fi: RSSI, link speed and frequency.
 */
public class WifiModule extends SampleModule {

    public WifiModule(Context context) {
        super(context, "Wifi");
    }

    @Override
    protected void sample(SubscriptionState state, JSONObject values) throws JSONException {
        if (!SdkUtils.isConnectedWifi(context)) {
            return;
        }
        WifiInfo info = context.getApplicationContext().getSystemService(WifiManager.class).getConnectionInfo();
        values.put("WifiRssi", info.getRssi());
        values.put("WifiLinkSpeed", info.getLinkSpeed());
        values.put("WifiFrequency", info.getFrequency());
    }
}
