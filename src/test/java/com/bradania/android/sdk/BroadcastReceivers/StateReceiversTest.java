/*
 * Checks two receivers through the real broadcast path. GlobalSDKStateReceiver records a CW_START
 * time only when the state arrives on the SDK's state action. ActivityTransitionReceiver turns a
 * Play services transition result into one ARE state broadcast per event, in event order.
 * Broadcasts wait on Robolectric's paused main looper, so each step idles it before asserting.
 */
package com.bradania.android.sdk.BroadcastReceivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.bradania.android.sdk.utils.PreferenceStore;
import com.bradania.android.sdk.utils.SdkUtils;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StateReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cwStartStateStoresTheTimeAndOtherStatesAndActionsAreIgnored() {
        SharedPreferences prefs = app.getSharedPreferences(PreferenceStore.PREFS_NAME, 0);
        // A different state sent on the right action, then CW_START handed straight to the
        // receiver under another action; neither may store the time.
        SdkUtils.sendStateBroadcast(app, state("PMS_STARTED"));
        new GlobalSDKStateReceiver().onReceive(app, new Intent("com.bradania.android.sdk.OTHER").putExtras(state("CW_START")));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("cw_start_time"));

        // Taken before sending, so the stored time must be at least this value.
        long before = System.currentTimeMillis();
        SdkUtils.sendStateBroadcast(app, state("CW_START"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getLong("cw_start_time", 0) >= before);
    }

    @Test
    public void eachActivityTransitionGoesOutAsItsOwnAreStateInOrder() {
        ActivityTransitionResult result = new ActivityTransitionResult(Arrays.asList(
                new ActivityTransitionEvent(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER, 100L),
                new ActivityTransitionEvent(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_EXIT, 200L)));
        Intent intent = new Intent(app, ActivityTransitionReceiver.class);
        // Serialises the result into the extra Play services uses, so the receiver reads it
        // exactly as it would read a real one.
        SafeParcelableSerializer.serializeToIntentExtra(result, intent, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        StringBuilder states = new StringBuilder();
        // The recorded intents include the trigger itself, so only STATE_ACTION intents aimed at
        // this package are kept.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (SdkUtils.STATE_ACTION.equals(sent.getAction()) && app.getPackageName().equals(sent.getPackage())) {
                // Each event is formatted as state/activity type/transition type/elapsed time. For
                // example, WALKING entered at 100 becomes ARE/7/0/100.
                states.append(String.format("%s/%d/%d/%d ", sent.getStringExtra("state"), sent.getIntExtra("at", -1),
                        sent.getIntExtra("tt", -1), sent.getLongExtra("ertn", -1)));
            }
        }
        // WALKING = 7, ENTER = 0; STILL = 3, EXIT = 1
        assertEquals("ARE/7/0/100 ARE/3/1/200 ", states.toString());
    }

    private static Bundle state(String name) {
        Bundle bundle = new Bundle();
        bundle.putString("state", name);
        return bundle;
    }
}
