/*
 * Keeps one JSON object as its string form under a single preference key. Each read parses that
 * string anew, so callers get a fresh JSONObject, and changes made to it are not stored.
 */
package org.fenberex.dialmyapp.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.app.AppPreferences;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * A JSON object the hosting app hands over for itself, kept in the app's settings.
 */
public class CustomAppDataManager
{
    private static final String CUSTOM_APP_DATA_KEY = "custom_app_data";

    /**
     * Stores data; null removes what was stored.
     */
    public static void setData(Context context, JSONObject data)
    {
        // toString writes compact JSON text, which getData parses back into an equal object.
        preferences(context).putString(CUSTOM_APP_DATA_KEY, data != null ? data.toString() : null);
    }

    /**
     * The stored data, null when none is stored.
     */
    public static JSONObject getData(Context context) throws JSONException
    {
        String data = preferences(context).getString(CUSTOM_APP_DATA_KEY, null);
        // Text written by setData parses back; a JSONException can come only from other text
        // stored under the same key.
        return data != null ? new JSONObject(data) : null;
    }

    private static AppPreferences preferences(Context context)
    {
        return ((BaseApplication) context.getApplicationContext()).getPreferences();
    }
}
