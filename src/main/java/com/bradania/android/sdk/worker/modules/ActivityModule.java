/*
 * Listens for the SDK's own state broadcasts and writes the latest activity recognition result
 * into every subscription's reading. The receiver is registered on the first update after
 * construction or after destroy, so broadcasts sent before that are not seen.
 */
package com.bradania.android.sdk.worker.modules;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.bradania.android.sdk.model.ActiveRecognitionResult;
import com.bradania.android.sdk.model.subscription.SubscriptionState;
import com.bradania.android.sdk.utils.SdkUtils;
import com.bradania.android.sdk.worker.SampleModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's activity from the last "ARE" state broadcast: its name and the transition type.
 */
public class ActivityModule extends SampleModule {

    private BroadcastReceiver receiver;
    /**
     * Marked volatile because onReceive writes it on the main thread while sample reads it on the
     * worker's thread.
     */
    private volatile ActiveRecognitionResult last;

    public ActivityModule(Context context) {
        super(context, "Activity");
    }

    @Override
    public synchronized void update(Location location, SubscriptionState[] states) {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Other states on the same action are ignored. A missing "at" or "tt" extra
                    // reads as -1, and a missing "ertn" reads as 0.
                    if ("ARE".equals(intent.getStringExtra("state"))) {
                        last = new ActiveRecognitionResult(intent.getIntExtra("at", -1), intent.getIntExtra("tt", -1), intent.getLongExtra("ertn", 0));
                    }
                }
            };
            ContextCompat.registerReceiver(context, receiver, new IntentFilter(SdkUtils.STATE_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        super.update(location, states);
    }

    @Override
    protected void sample(SubscriptionState state, JSONObject values) throws JSONException {
        // Read once, so both fields come from the same result even if a broadcast arrives
        // mid-sample. The same result is written on every pass until a newer one arrives.
        ActiveRecognitionResult result = last;
        if (result != null) {
            values.put("Activity", ActiveRecognitionResult.getActivityTypeName(result.activityType));
            values.put("ActivityTransition", result.transitionType);
        }
    }

    @Override
    public synchronized void destroy() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }
}
