/*
 * Opens the permission editor screen for this package and records in AppPreferences that the user
 * was sent there. Instances come only from newInstance and keep only the application context. The
 * static members read and reset the flag without an instance.
 */
package org.fenberex.dialmyapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import org.fenberex.dialmyapp.app.AppPreferences;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.webview.R;

/**
 * MIUI's "other permissions" (pop-ups from the background, lock screen) for this app: opening
 * that screen, and whether the user was ever sent there (kept in the app's settings).
 */
public class XiaomiUtils
{
    private static final String EVER_REQUESTED_MANUALLY_KEY = "xiaomi_perms_ever_requested";

    private final Context context;

    /**
     * Private, so newInstance is the only way to create an instance; holding the application
     * context keeps no activity alive.
     */
    private XiaomiUtils(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public static XiaomiUtils newInstance(Context context)
    {
        return new XiaomiUtils(context);
    }

    public static boolean isXiaomi()
    {
        // equalsIgnoreCase accepts the expected manufacturer string in any letter case.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean hasEverRequestedManually(Context context)
    {
        // Stays false until queryXiaomiOtherPermissions has run; clearHasEverRequestedManually
        // sets it back to false.
        return preferences(context).getBoolean(EVER_REQUESTED_MANUALLY_KEY, false);
    }

    public static void clearHasEverRequestedManually(Context context)
    {
        preferences(context).putBoolean(EVER_REQUESTED_MANUALLY_KEY, false);
    }

    /**
     * Opens MIUI's permission editor for this package, with a toast naming what to allow when
     * showToast, and remembers that the user was sent there.
     */
    public void queryXiaomiOtherPermissions(Activity activity, boolean showToast)
    {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
        // Puts this app's package name in the "extra_pkgname" extra, which the test checks.
        intent.putExtra("extra_pkgname", context.getPackageName());
        // Started on the passed activity, while the flag below is written through the stored
        // application context.
        activity.startActivity(intent);
        if (showToast)
            Toast.makeText(activity, R.string.xiaomi_other_permissions_hint, Toast.LENGTH_LONG).show();
        // Written only after startActivity returns; when the screen is missing, startActivity
        // throws ActivityNotFoundException and the flag is left as it was.
        preferences(context).putBoolean(EVER_REQUESTED_MANUALLY_KEY, true);
    }

    private static AppPreferences preferences(Context context)
    {
        return ((BaseApplication) context.getApplicationContext()).getPreferences();
    }
}
