/*
 * Builds two views of the passive collection state through one shared instance. The first is a
 * JSON fragment for analytics events. The second is a LocationInfo that tells the passive service
 * whether to ask for a fix and whether its daily time budget is spent. Both read the same
 * ActiveTimeTracker counter, so they agree on active time.
 */
package com.bradania.android.sdk.worker;

import android.content.Context;

import com.bradania.android.sdk.probe.ActiveTimeTracker;
import com.bradania.android.sdk.utils.LocationHelper;
import com.bradania.android.sdk.utils.PreferenceStore;
import com.bradania.android.sdk.utils.SdkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The passive collection's state, as the analytics events carry it.
 */
public class EventState {

    private static final EventState INSTANCE = new EventState();

    public static EventState getInstance() {
        return INSTANCE;
    }

    /**
     * Today's active time of the passive service in ms and whether the phone is plugged in.
     */
    public JSONObject getEventJson(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("TotalActiveTime", ActiveTimeTracker.getInstance().getValue(context, "F_PM_TOTAL_ACTIVE_TIME"));
        // isPhonePlugged can return null; put with a null value leaves "Plugged" out of the object
        // instead of writing JSON null.
        json.put("Plugged", SdkUtils.isPhonePlugged(context));
        return json;
    }

    /**
     * Whether the passive service should ask for a fix (no last known fix is accurate and fresh
     * enough) and whether today's passive collection time has passed its limit.
     */
    public LocationInfo getLocationInfo(Context context) {
        PreferenceStore store = PreferenceStore.getInstance(context);
        LocationInfo info = new LocationInfo();
        info.forceLocationRequest = !LocationHelper.isLocationValid(LocationHelper.getLastLocation(context, true),
                store.getMinAccuracy(), store.getMaxValidTimeMs());
        // The test is strictly greater: with a limit of 3600000 ms, exactly 3600000 ms of active
        // time is still within the limit.
        info.reachedMaxCollectionTime = ActiveTimeTracker.getInstance().getValue(context, "F_PM_TOTAL_ACTIVE_TIME")
                > store.getMaxCollectionTimeMs();
        return info;
    }
}
