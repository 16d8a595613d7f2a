/*
 * Adds the device's battery charge and charging flag to each subscription's reading; these
 * device-wide values are repeated for every subscription.
 */
package com.bradania.android.sdk.worker.modules;

import android.content.Context;
import android.os.BatteryManager;

import com.bradania.android.sdk.model.subscription.SubscriptionState;
import com.bradania.android.sdk.worker.SampleModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The battery's level in percent and whether it is charging.
 */
public class BatteryModule extends SampleModule {

    public BatteryModule(Context context) {
        super(context, "Battery");
    }

    @Override
    protected void sample(SubscriptionState state, JSONObject values) throws JSONException {
        BatteryManager battery = context.getSystemService(BatteryManager.class);
        // BATTERY_PROPERTY_CAPACITY is the remaining charge as a whole percent, from 0 to 100.
        values.put("BatteryLevel", battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));
        values.put("Charging", battery.isCharging());
    }
}
