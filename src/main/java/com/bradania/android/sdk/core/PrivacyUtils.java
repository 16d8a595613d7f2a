/*
 * Static answers about whether the user's privacy setting hides the unique id, read from
 * PreferenceStore on every call rather than cached.
 */
package com.bradania.android.sdk.core;

import android.content.Context;
import android.location.Location;

import com.bradania.android.sdk.utils.PreferenceStore;

/**
 * The user's privacy choice for the samples.
 */
public final class PrivacyUtils {

    private PrivacyUtils() {
    }

    /**
     * True while the user's privacy setting hides the unique id.
     */
    public static boolean isUniqueIdHidden(Context context) {
        return PreferenceStore.getInstance(context).isUniqueIdHidden();
    }

    /**
     * The same for a sample taken at the location: the setting holds wherever it was taken.
     */
    public static boolean isUniqueIdHidden(Context context, Location location) {
        // Delegating keeps both overloads equal for every location.
        return isUniqueIdHidden(context);
    }
}
