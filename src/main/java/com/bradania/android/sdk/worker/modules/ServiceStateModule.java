package com.bradania.android.sdk.worker.modules;

import android.content.Context;
import android.os.Build;
import android.telephony.ServiceState;

import com.bradania.android.sdk.model.subscription.SubscriptionState;
import com.bradania.android.sdk.worker.SampleModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each subscription's service state: in service or not, roaming, and the operator's name.
 */
public class ServiceStateModule extends SampleModule {

    public ServiceStateModule(Context context) {
        super(context, "ServiceState");
    }

    @Override
    protected void sample(SubscriptionState state, JSONObject values) throws JSONException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        ServiceState serviceState = telephony(state).getServiceState();
        if (serviceState != null) {
            values.put("ServiceState", serviceState.getState());
            values.put("Roaming", serviceState.getRoaming());
            values.put("OperatorName", serviceState.getOperatorAlphaLong());
        }
    }
}
