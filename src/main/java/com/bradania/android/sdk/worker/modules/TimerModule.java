package com.bradania.android.sdk.worker.modules;

import android.content.Context;
import android.location.Location;

import com.bradania.android.sdk.model.subscription.SubscriptionState;
import com.bradania.android.sdk.worker.SampleModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sample's timing: the worker's passes since the last reset and the milliseconds from the
 * first to the latest. It is saved at the sample's top level.
 */
public class TimerModule extends SampleModule {

    private int updates;
    private long firstUpdate;
    private long lastUpdate;

    public TimerModule(Context context) {
        super(context, "Timer");
    }

    @Override
    public synchronized void update(Location location, SubscriptionState[] states) {
        lastUpdate = System.currentTimeMillis();
        if (updates++ == 0) {
            firstUpdate = lastUpdate;
        }
        super.update(location, states);
    }

    @Override
    protected void sample(SubscriptionState state, JSONObject values) throws JSONException {
        put(values);
    }

    /**
     * Puts the timing into target itself, not into its subscriptions.
     */
    @Override
    public synchronized void addTo(JSONObject target, boolean overwrite, boolean createMissing) throws JSONException {
        put(target);
    }

    @Override
    public synchronized void reset() {
        super.reset();
        updates = 0;
    }

    private void put(JSONObject json) throws JSONException {
        json.put("SampleUpdates", updates);
        json.put("SampleDuration", lastUpdate - firstUpdate);
    }
}
