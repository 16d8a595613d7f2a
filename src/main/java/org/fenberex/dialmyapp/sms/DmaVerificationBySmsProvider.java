/*
 * Stores and reads the verified phone number under one preference key through the application's
 * AppPreferences. The number is not checked in any way before it is stored.
 */
package org.fenberex.dialmyapp.sms;

import android.content.Context;

import org.fenberex.dialmyapp.app.AppPreferences;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * The user's phone number once it has been verified, kept in the app's settings.
 */
public class DmaVerificationBySmsProvider
{
    private static final String VERIFIED_NUMBER_KEY = "verified_number";

    public static void setVerifiedNumber(Context context, String phoneNumber)
    {
        preferences(context).putString(VERIFIED_NUMBER_KEY, phoneNumber);
    }

    /**
     * The verified number, "" when none is set.
     */
    public static String getVerifiedNumber(Context context)
    {
        return preferences(context).getString(VERIFIED_NUMBER_KEY, "");
    }

    private static AppPreferences preferences(Context context)
    {
        // The application context must be a BaseApplication, or the cast throws
        // ClassCastException.
        return ((BaseApplication) context.getApplicationContext()).getPreferences();
    }
}
