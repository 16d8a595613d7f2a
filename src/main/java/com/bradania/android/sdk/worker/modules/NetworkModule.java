package com.bradania.android.sdk.worker.modules;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.model.subscription.SubscriptionState;
import com.bradania.android.sdk.worker.SampleModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each subscription's data and voice network types and its network operator (MCC and MNC).
 */
public class NetworkModule extends SampleModule {

    public NetworkModule(Context context) {
        super(context, "Network");
    }

    @Override
    protected void sample(SubscriptionState state, JSONObject values) throws JSONException {
        TelephonyManager telephony = telephony(state);
        values.put("DataNetworkType", telephony.getDataNetworkType());
        values.put("VoiceNetworkType", telephony.getVoiceNetworkType());
        values.put("NetworkOperator", telephony.getNetworkOperator());
    }
}
