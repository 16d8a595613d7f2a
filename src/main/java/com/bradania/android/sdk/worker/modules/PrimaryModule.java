package com.bradania.android.sdk.worker.modules;

import android.content.Context;
import android.location.Location;

import com.bradania.android.sdk.model.subscription.SubscriptionState;
import com.bradania.android.sdk.worker.SampleModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The location each subscription was sampled at, and the time of that fix. The worker reads the
 * sample's location from this module.
 */
public class PrimaryModule extends SampleModule {

    public PrimaryModule(Context context) {
        super(context, "Primary");
    }

    @Override
    protected void sample(SubscriptionState state, JSONObject values) throws JSONException {
        Location location = getLocation();
        if (location != null) {
            values.put("Latitude", location.getLatitude());
            values.put("Longitude", location.getLongitude());
            values.put("LocationTime", location.getTime());
        }
    }
}
