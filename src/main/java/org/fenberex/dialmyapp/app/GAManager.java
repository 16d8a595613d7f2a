package org.fenberex.dialmyapp.app;

import android.util.Log;

/**
 * Stand-in for the analytics service: each event is written to the app's log.
 */
public class GAManager
{
    public static void sendEventStatic(BaseApplication application, String profileJson, String category, String action, String label, String value)
    {
        Log.i(BaseApplication.TAG, "event category=" + category + " action=" + action + " label=" + label
                + " value=" + value + " profile=" + profileJson);
    }
}
