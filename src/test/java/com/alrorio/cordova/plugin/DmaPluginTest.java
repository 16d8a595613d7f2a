/*
 * Exercises DmaPlugin end to end through CordovaHost. Each test calls actions with the raw JSON
 * argument text the bridge would pass. It then compares the last result, formatted by
 * CordovaHost.describe, with the expected text. Actions that open a screen answer NO_RESULT first
 * and give their final result only after onResume. The push test sends its requests to a local
 * ApiServer over HTTP.
 */
package com.alrorio.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubs.ApiServer;

/** DmaPlugin loaded by Cordova's PluginManager from config.xml and called as the JavaScript bridge calls it. */
@RunWith(RobolectricTestRunner.class)
public class DmaPluginTest
{
    /**
     * Expected texts in describe's "status: message" form: JSON results keep their quotes, plain
     * strings don't.
     */
    private static final String YES = "OK: {\"result\":true}";
    private static final String NO = "OK: {\"result\":false}";
    private static final String DONE = "OK: OK";
    /**
     * What describe gives for a NO_RESULT answer, the held state of a call still waiting for its
     * real result.
     */
    private static final String HELD = "NO_RESULT: No result";
    private static final String NO_AUTOSTART = "ERROR: No need to request AutoStart on your device";
    private static final String NO_XIAOMI = "ERROR: No need to request Xiaomi permissions on your device";

    /**
     * JUnit creates a new test instance for each method, so each test gets its own host, activity
     * and callback counter.
     */
    private final CordovaHost host = new CordovaHost();

    private String call(String action)
    {
        // "[]" is the raw argument text for an action that takes no arguments.
        return call(action, "[]");
    }

    private String call(String action, String rawArgs)
    {
        return text(host.exec(action, rawArgs));
    }

    private static String text(List<PluginResult> sent)
    {
        // Only the newest result counts, so for a held call this reads NO_RESULT until the final
        // result arrives.
        return CordovaHost.describe(sent.get(sent.size() - 1));
    }

    private Intent started()
    {
        // Each call removes the intent it returns, so the next call sees the next started
        // activity.
        return shadowOf(host.activity).getNextStartedActivity();
    }

    @Test
    public void autoStart()
    {
        // No auto-start screen resolves on the fresh Robolectric device, so every action except
        // detection is refused.
        assertEquals(NO, call("isAutostartDetected"));
        assertEquals(NO_AUTOSTART, call("hasAutostartEverRequested"));
        assertEquals(NO_AUTOSTART, call("requestAutostart"));
        assertEquals(NO_AUTOSTART, call("requestAutostartAuto"));

        ComponentName screen = new ComponentName("com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
        // Registers one of the listed screens with the shadow package manager so that it resolves.
        shadowOf(host.activity.getPackageManager()).addActivityIfNotPresent(screen);
        assertEquals(YES, call("isAutostartDetected"));
        List<PluginResult> request = host.exec("requestAutostart", "[]");
        assertEquals(HELD, text(request));
        assertEquals(screen, started().getComponent());
        // The resume is what delivers the held call's final result.
        host.pluginManager.onResume(false);
        assertEquals("OK: autostart", text(request));
        assertEquals(YES, call("hasAutostartEverRequested"));
        assertEquals(DONE, call("clearRequestAutostart"));
        // After clearing, the auto variant opens the screen and sets the flag again, so the next
        // auto call is refused.
        assertEquals(DONE, call("requestAutostartAuto"));
        assertEquals("ERROR: AutoStart was already requested", call("requestAutostartAuto"));
    }

    @Test
    public void xiaomiPermissions()
    {
        assertEquals(NO, call("isXiaomiPermsDetected"));
        assertEquals(NO_XIAOMI, call("haveXiaomiPermsEverRequested"));
        assertEquals(NO_XIAOMI, call("requestXiaomiPerms", "[{}]"));
        assertEquals(NO_XIAOMI, call("requestXiaomiPermsAuto", "[{}]"));

        // XiaomiUtils.isXiaomi compares Build.MANUFACTURER without regard to case, so the shadow's
        // mixed-case value passes.
        ShadowBuild.setManufacturer("Xiaomi");
        assertEquals(YES, call("isXiaomiPermsDetected"));
        List<PluginResult> request = host.exec("requestXiaomiPerms", "[{}]");
        assertEquals(HELD, text(request));
        Intent editor = started();
        assertEquals("miui.intent.action.APP_PERM_EDITOR", editor.getAction());
        assertEquals(host.activity.getPackageName(), editor.getStringExtra("extra_pkgname"));
        // "[{}]" leaves showToast at its default, which shows the hint toast.
        assertEquals(1, ShadowToast.shownToastCount());
        host.pluginManager.onResume(false);
        assertEquals("OK: xiaomi", text(request));
        assertEquals(YES, call("haveXiaomiPermsEverRequested"));
        assertEquals("ERROR: Xiaomi permissions had been requested already", call("requestXiaomiPermsAuto", "[{}]"));
        assertEquals(DONE, call("clearRequestXiaomiPerms"));
        // With showToast false no new toast appears, so the count stays at 1.
        assertEquals(DONE, call("requestXiaomiPermsAuto", "[{\"showToast\":false}]"));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void toastProfileAndOverlay()
    {
        assertEquals(DONE, call("showToast", "[{\"message\":\"Hello\",\"duration\":\"long\"}]"));
        // "long" and "short" map to Toast.LENGTH_LONG and Toast.LENGTH_SHORT.
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        call("showToast", "[{\"message\":\"Bye\",\"duration\":\"short\"}]");
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());

        assertEquals(DONE, call("openProfile", "[{\"name\":\"Acme Bank\"}]"));
        Intent profile = started();
        // The name is passed on in the "profile" extra of the launched activity.
        assertEquals("org.fenberex.dialmyapp.activities.LoadProfileActivity", profile.getComponent().getClassName());
        assertEquals("Acme Bank", profile.getStringExtra("profile"));
        // An empty name is refused with an error and opens nothing.
        assertEquals("ERROR: DMA: openProfile: name is empty", call("openProfile", "[{\"name\":\"\"}]"));

        assertEquals(YES, call("isOverlayRequired"));
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(YES, call("isOverlayGranted"));
        List<PluginResult> request = host.exec("requestOverlay", "[]");
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings screen is opened for this package through a package: data URI.
        assertEquals("package:" + host.activity.getPackageName(), settings.getDataString());
        host.pluginManager.onResume(false);
        // As with the other screens, the final result arrives only on resume.
        assertEquals("OK: overlay", text(request));
    }

    @Test
    public void pushTokenAndMessage() throws Exception
    {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        try (ApiServer api = new ApiServer(null))
        {
            // Points the app's REST host preference at the test server before any request is made.
            app.getPreferences().putString(RestClientConfiguration.API_SERVER_HOST_KEY, api.getHost());
            List<PluginResult> kept = host.exec("onFcmTokenReceived", "[{\"token\":\"tok-1\"}]");
            assertEquals(HELD, text(kept));
            // The first result keeps the callback open, so the success or error can follow on the
            // same callback id.
            assertTrue(kept.get(0).getKeepCallback());
            // Waits for the second result, which is sent after the server has answered.
            assertEquals("OK: DMA: OnFcmSubscribed: success", text(CordovaHost.await(kept, 2)));
            assertEquals(List.of("tok-1"), api.pushTokens);

            List<PluginResult> refused = host.exec("onFcmTokenReceived", "[{\"token\":\"\"}]");
            assertEquals("ERROR: DMA: OnFcmSubscribed: error", text(CordovaHost.await(refused, 2)));
            // An empty token gives an error, and nothing new reaches the server.
            assertEquals(List.of("tok-1"), api.pushTokens);
        }

        // The payload's data field is itself a JSON string, so it is encoded twice.
        String payload = new JSONObject().put("data",
                new JSONObject().put("n_title", "Sale").put("n_text", "Today only").toString()).toString();
        assertEquals(DONE, call("onFcmMessageReceived", new JSONArray().put(new JSONObject().put("payload", payload)).toString()));
        // The first posted notification carries n_title and n_text as its title and text.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Today only", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void storedSettings()
    {
        assertEquals(NO, call("isVerifiedNumberSet"));
        // Empty values are refused with an error before anything is stored.
        assertEquals("ERROR: DMA: setVerifiedNumber: phoneNumber is empty", call("setVerifiedNumber", "[{\"pn\":\"\"}]"));
        assertEquals(DONE, call("setVerifiedNumber", "[{\"pn\":\"+5511987654321\"}]"));
        assertEquals(YES, call("isVerifiedNumberSet"));

        assertEquals(NO, call("isProminentApproved"));
        // Takes no arguments and stores approval, which the next check reads back.
        assertEquals(DONE, call("setProminentApproved"));
        assertEquals(YES, call("isProminentApproved"));

        assertEquals(NO, call("isAppCustomDataSet"));
        assertEquals("ERROR: DMA: setAppCustomData: data is empty", call("setAppCustomData", "[{\"data\":\"\"}]"));
        assertEquals(DONE, call("setAppCustomData", "[{\"data\":\"{\\\"plan\\\":\\\"gold\\\"}\"}]"));
        assertEquals(YES, call("isAppCustomDataSet"));
        // "plan" is not JSON, so storing fails, and the earlier data stays set, as the next line
        // shows.
        assertTrue(call("setAppCustomData", "[{\"data\":\"plan\"}]").startsWith("ERROR: DMA setAppCustomData"));
        assertEquals(YES, call("isAppCustomDataSet"));
    }

    @Test
    public void unknownAction() throws Exception
    {
        // PluginManager reports an unrecognized action when execute returns false.
        assertEquals("ERROR: \"fly\" is not a recognized action.", call("fly"));
        // Calling execute directly shows that it returns false for an unknown action.
        assertFalse(host.pluginManager.getPlugin("DmaPlugin").execute("fly", new JSONArray(), new CallbackContext("direct", host.webView)));
    }
}
