/*
 * Collects locations per subscription outside the regular sample pass. onStateChanged appends to a
 * "StateChanges" array through valuesOf, and the empty sample keeps update from ever replacing
 * that array.
 */
package com.bradania.android.sdk.worker.modules;

import android.content.Context;
import android.location.Location;

import com.bradania.android.sdk.model.subscription.SubscriptionState;
import com.bradania.android.sdk.utils.LocationHelper;
import com.bradania.android.sdk.worker.SampleModule;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The locations where a subscription's state changed during the sample, as "StateChanges".
 */
public class LocationModule extends SampleModule {

    public LocationModule(Context context) {
        super(context, "Location");
    }

    /**
     * Adds the location to the subscription's list; a null location is not added.
     */
    public synchronized void onStateChanged(Location location, SubscriptionState state) throws JSONException {
        if (location == null) {
            return;
        }
        JSONObject values = valuesOf(state.subscriptionId);
        // The array is created on a subscription's first change and appended to after that, so
        // changes build up until reset.
        JSONArray changes = values.optJSONArray("StateChanges");
        if (changes == null) {
            changes = new JSONArray();
            values.put("StateChanges", changes);
        }
        changes.put(LocationHelper.toJson(location));
    }

    @Override
    protected void sample(SubscriptionState state, JSONObject values) {
    }
}
