/*
 * Records the wall-clock time of each "CW_START" state broadcast in PreferenceStore so other code
 * can read when it last arrived.
 */
package com.bradania.android.sdk.BroadcastReceivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.utils.PreferenceStore;
import com.bradania.android.sdk.utils.SdkUtils;

/**
 * Acts only on "com.bradania.android.sdk.STATE" broadcasts whose "state" extra is "CW_START".
 * Everything else is ignored.
 */
public class GlobalSDKStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The action must match SdkUtils.STATE_ACTION and extras must be present; a missing
            // "state" extra returns early.
            if (intent != null && intent.getAction() != null && intent.getAction().contentEquals(SdkUtils.STATE_ACTION) && intent.getExtras() != null) {
                String state = intent.getExtras().getString("state", null);
                if (state == null) {
                    return;
                }
                if (state.contentEquals("CW_START")) {
                    // Milliseconds since the epoch; each new CW_START overwrites the stored value.
                    long cwStartTime = System.currentTimeMillis();
                    EDebug.l("GlobalSDKStateReceiver::onReceive(): CW_START | " + context.getPackageName() + " | set: " + cwStartTime);
                    PreferenceStore.getInstance(context.getApplicationContext()).setCwStartTime(cwStartTime);
                }
            }
        } catch (Exception e) {
            EDebug.l(e);
        }
    }
}
