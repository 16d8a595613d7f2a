/*
 * Drives the plugin end to end under Robolectric: points the app's API host at a local ApiServer,
 * runs the requestOverlay action through CordovaHost, fires the activity's onResume, sends a push
 * token and asks whether a verified number is set. Results are printed as JavaScript would receive
 * them. The only assertion is that the server kept the token. The overlay results are printed only
 * after onResume, so anything the plugin adds to that list on resume is included.
 */
package com.alrorio.cordova.plugin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.apache.cordova.PluginResult;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import stubs.ApiServer;

/**
 * The plugin in Cordova's host (see CordovaHost), with the stand-in API server on loopback: calls
 * actions as the JavaScript bridge does, onResume as the activity does, and prints what
 * JavaScript gets. Run it with the README's plugin command.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginStart
{
    @Test
    public void start() throws Exception
    {
        // Sends Robolectric's log output to stdout so the plugin's logging appears beside the
        // printed results.
        ShadowLog.stream = System.out;
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        try (ApiServer api = new ApiServer(null))
        {
            // Stored before any action runs, so the plugin's REST calls reach this loopback
            // server.
            app.getPreferences().putString(RestClientConfiguration.API_SERVER_HOST_KEY, api.getHost());
            CordovaHost host = new CordovaHost();
            List<PluginResult> overlay = host.exec("requestOverlay", "[]");
            System.out.println("started: " + shadowOf(host.activity).getNextStartedActivity());
            host.pluginManager.onResume(false);
            print("requestOverlay, then onResume", overlay);
            print("onFcmTokenReceived", CordovaHost.await(host.exec("onFcmTokenReceived", "[{\"token\":\"demo-token\"}]"), 2));
            System.out.println("API server saw: " + api.requests + ", kept tokens: " + api.pushTokens);
            print("isVerifiedNumberSet", host.exec("isVerifiedNumberSet", "[]"));
            assertTrue(api.pushTokens.contains("demo-token"));
        }
    }

    /**
     * Prints every result delivered for one call. A kept-open result is one whose Cordova callback
     * stays registered for later messages.
     */
    private static void print(String call, List<PluginResult> sent)
    {
        for (PluginResult result : sent)
            System.out.println("DmaPlugin." + call + " -> " + CordovaHost.describe(result) + (result.getKeepCallback() ? " (kept open)" : ""));
    }
}
