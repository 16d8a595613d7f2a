/*
 * Turns activity-recognition transition results carried by an incoming intent into state
 * broadcasts. Each transition event becomes one bundle with state "ARE", sent through
 * SdkUtils.sendStateBroadcast. Any exception is logged and swallowed.
 */
package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.model.ActiveRecognitionResult;
import com.bradania.android.sdk.utils.SdkUtils;

public class ActivityTransitionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Intents without a transition result are ignored.
            if (ActivityTransitionResult.hasResult(intent)) {
                ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);
                for (ActivityTransitionEvent event : result.getTransitionEvents()) {
                    EDebug.l("ActivityTransitionReceiver::onReceive(): " + ActiveRecognitionResult.getActivityTypeName(event.getActivityType()) + " | " + event.toString());

                    // Keys: "at" is the activity type, "tt" the transition type and "ertn" the
                    // event's elapsed-realtime timestamp in nanoseconds; one broadcast goes out
                    // per event, in the order the result lists them.
                    Bundle bundle = new Bundle();
                    bundle.putString("state", "ARE");
                    bundle.putInt("at", event.getActivityType());
                    bundle.putInt("tt", event.getTransitionType());
                    bundle.putLong("ertn", event.getElapsedRealTimeNanos());
                    SdkUtils.sendStateBroadcast(context.getApplicationContext(), bundle);
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
    }
}
