/*
 * Reads and writes the user's approval flag under one preference key through the application's
 * AppPreferences.
 */
package org.fenberex.dialmyapp.util;

import android.content.Context;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Whether the user approved sending private info (the prominent disclosure), kept in the app's settings.
 */
public class RequestSendPrivateInfoHelper
{
    private static final String SEND_PRIVATE_INFO_KEY = "send_private_info_approved";

    public static boolean isSendPrivateInfoApproved(Context context)
    {
        // Stays false until setSendPrivateInfoValue stores a value; the application context must
        // be a BaseApplication.
        return ((BaseApplication) context.getApplicationContext()).getPreferences().getBoolean(SEND_PRIVATE_INFO_KEY, false);
    }

    public static void setSendPrivateInfoValue(Context context, boolean approved)
    {
        ((BaseApplication) context.getApplicationContext()).getPreferences().putBoolean(SEND_PRIVATE_INFO_KEY, approved);
    }
}
