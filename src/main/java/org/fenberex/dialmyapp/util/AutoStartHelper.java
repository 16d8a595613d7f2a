/*
 * Finds which known auto-start screen resolves on the device, opens it, and records in
 * AppPreferences that it was opened. Detection asks the package manager on every call, so it
 * follows installs and removals. The requested flag stays set until clearHasEverRequested resets
 * it.
 */
package org.fenberex.dialmyapp.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.fenberex.dialmyapp.app.AppPreferences;
import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Manufacturers' auto-start settings screens: which one the device can open, opening it, and
 * whether the user was ever sent there (kept in the app's settings).
 */
public class AutoStartHelper
{
    /**
     * A boolean preference that stays false until simpleRequestAutoStart opens a screen.
     */
    private static final String EVER_REQUESTED_KEY = "autostart_ever_requested";

    /** The auto-start screens of the manufacturers that have one; the manifest's queries name their packages. */
    private static final ComponentName[] AUTO_START_SCREENS = {
            new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"),
            new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
            new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"),
    };

    /**
     * True when any entry resolves; the package manager is asked again on every call.
     */
    public static boolean isAutoStartDetected(Context context)
    {
        return findAutoStartScreen(context) != null;
    }

    public static boolean hasEverRequested(Context context)
    {
        return preferences(context).getBoolean(EVER_REQUESTED_KEY, false);
    }

    /**
     * Opens the device's auto-start screen and remembers that the user was sent there.
     */
    public static void simpleRequestAutoStart(Activity activity)
    {
        // When no entry resolves, nothing opens and the flag is left as it was.
        Intent intent = findAutoStartScreen(activity);
        if (intent == null)
            return;
        activity.startActivity(intent);
        // Written only after startActivity returns, so a start that throws leaves the flag as it
        // was.
        preferences(activity).putBoolean(EVER_REQUESTED_KEY, true);
    }

    public static void clearHasEverRequested(Context context)
    {
        preferences(context).putBoolean(EVER_REQUESTED_KEY, false);
    }

    /**
     * The intent for the first known auto-start screen that resolves on this device, or null.
     */
    private static Intent findAutoStartScreen(Context context)
    {
        // Array order decides: on a device where both the first and the fourth entries resolve,
        // the first entry's intent is returned.
        for (ComponentName screen : AUTO_START_SCREENS)
        {
            Intent intent = new Intent().setComponent(screen);
            // With flags 0, an explicit component still resolves when that activity is installed
            // and visible to this app.
            if (context.getPackageManager().resolveActivity(intent, 0) != null)
                return intent;
        }
        return null;
    }

    private static AppPreferences preferences(Context context)
    {
        return ((BaseApplication) context.getApplicationContext()).getPreferences();
    }
}
