/*
 * Holds the shared bookkeeping that each concrete module needs for one passive sample. update
 * stores the pass's location and calls the subclass's sample once per subscription. hasValidData
 * and getValue expose what was gathered, addTo merges it into a larger sample object, and reset
 * clears it after saving. Every access to data goes through synchronized methods, so the worker
 * thread and callbacks that add readings through valuesOf see one consistent object.
 */
package com.bradania.android.sdk.worker;

import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.model.subscription.SubscriptionState;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * One part of the passive sample. Each pass of the worker hands every module the location and the
 * subscriptions; a module reads what its name says for each subscription and keeps the reading,
 * keyed "subId_&lt;id&gt;", until the sample is saved and the module reset.
 */
public abstract class SampleModule {

    protected final Context context;
    private final String name;
    /**
     * reset replaces this object rather than clearing it. Each key maps to one subscription's
     * object of field values.
     */
    private JSONObject data = new JSONObject();
    private Location location;

    protected SampleModule(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Keeps the location and samples each subscription. An empty reading leaves what the
     * subscription had.
     */
    public synchronized void update(Location location, SubscriptionState[] states) {
        this.location = location;
        for (SubscriptionState state : states) {
            // The try sits inside the loop, so a JSON error on one subscription is logged and the
            // other subscriptions are still sampled.
            try {
                JSONObject values = new JSONObject();
                sample(state, values);
                if (values.length() > 0) {
                    // put replaces the whole object under the key, including anything added to it
                    // through valuesOf since the last update.
                    data.put(key(state.subscriptionId), values);
                }
            } catch (JSONException e) {
                EDebug.l(e);
            }
        }
    }

    /**
     * Puts this module's reading for the subscription into values.
     */
    protected abstract void sample(SubscriptionState state, JSONObject values) throws JSONException;

    public synchronized boolean hasValidData() {
        return data.length() > 0;
    }

    /**
     * Value 0 is the readings as a JSON string keyed "subId_&lt;id&gt;"; there is no other value.
     */
    public synchronized Object getValue(int index) {
        return index == 0 ? data.toString() : null;
    }

    /**
     * Drops the readings; the location stays for the next sample.
     */
    public synchronized void reset() {
        data = new JSONObject();
    }

    /**
     * Merges each subscription's readings into the object of the same key in target. A key that
     * target lacks is created only with createMissing; a field that target has is replaced only
     * with overwrite.
     */
    public synchronized void addTo(JSONObject target, boolean overwrite, boolean createMissing) throws JSONException {
        // Example: target {"subId_1":{"Mcc":"x"}} and data
        // {"subId_1":{"Mcc":"y","Mnc":"z"},"subId_2":{"Mcc":"w"}}, with overwrite and
        // createMissing both false, give subId_1 {"Mcc":"x","Mnc":"z"}; subId_2 is skipped.
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject into = target.optJSONObject(key);
            if (into == null) {
                if (!createMissing) {
                    continue;
                }
                into = new JSONObject();
                target.put(key, into);
            }
            JSONObject values = data.getJSONObject(key);
            for (Iterator<String> fields = values.keys(); fields.hasNext(); ) {
                String field = fields.next();
                if (overwrite || !into.has(field)) {
                    into.put(field, values.get(field));
                }
            }
        }
    }

    /**
     * The location of the last update.
     */
    public synchronized Location getLocation() {
        return location;
    }

    /**
     * Stops what the module listens to; the next update starts it again.
     */
    public void destroy() {
    }

    /**
     * The readings kept for the subscription, created when missing.
     */
    protected synchronized JSONObject valuesOf(int subscriptionId) throws JSONException {
        // The monitor is reentrant, so subclasses can call this from their own synchronized
        // methods, as LocationModule does.
        JSONObject values = data.optJSONObject(key(subscriptionId));
        if (values == null) {
            values = new JSONObject();
            data.put(key(subscriptionId), values);
        }
        return values;
    }

    /**
     * The TelephonyManager of the subscription.
     */
    protected TelephonyManager telephony(SubscriptionState state) {
        // Narrows the system TelephonyManager to one subscription, so per-SIM calls read that
        // SIM's network.
        return context.getSystemService(TelephonyManager.class).createForSubscriptionId(state.subscriptionId);
    }

    private static String key(int subscriptionId) {
        return "subId_" + subscriptionId;
    }
}
