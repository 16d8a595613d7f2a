package com.bradania.android.sdk.worker.modules;

import android.content.Context;
import android.os.Build;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;

import com.bradania.android.sdk.model.subscription.SubscriptionState;
import com.bradania.android.sdk.worker.SampleModule;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Each subscription's signal: its level (0 to 4) and the strength in dBm of its first reported
 * technology.
 */
public class SignalModule extends SampleModule {

    public SignalModule(Context context) {
        super(context, "Signal");
    }

    @Override
    protected void sample(SubscriptionState state, JSONObject values) throws JSONException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        SignalStrength signal = telephony(state).getSignalStrength();
        if (signal != null) {
            values.put("SignalLevel", signal.getLevel());
            List<CellSignalStrength> strengths = signal.getCellSignalStrengths();
            if (!strengths.isEmpty()) {
                values.put("SignalDbm", strengths.get(0).getDbm());
            }
        }
    }
}
