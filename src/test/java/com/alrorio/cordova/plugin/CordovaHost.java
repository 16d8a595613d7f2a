/*
 * Builds a Robolectric activity, parses config.xml and wires a PluginManager to a proxy webview,
 * so tests can call plugin actions by name. exec hands out a fresh callback id and returns the
 * live list that collects that call's results. Results sent later, after a resume or from a worker
 * thread, therefore land in the same list. await runs the main looper until a list has grown to
 * the wanted size.
 */
package com.alrorio.cordova.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Cordova's host as CordovaActivity builds it: config.xml, CordovaInterfaceImpl over an
 * AppCompatActivity, PluginManager. The webview is a fake answering only what Cordova asks of it;
 * it keeps the results sent to JavaScript per callback id.
 */
class CordovaHost
{
    final AppCompatActivity activity;
    final CordovaWebView webView;
    final PluginManager pluginManager;
    /**
     * A concurrent map with copy-on-write lists, because plugins may send results from worker
     * threads while the test thread reads them.
     */
    private final Map<String, List<PluginResult>> results = new ConcurrentHashMap<>();
    /**
     * Counter behind the callback ids; only exec increments it.
     */
    private int callbackIds;

    CordovaHost()
    {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup, because creating an AppCompatActivity requires an
        // AppCompat theme.
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        activity = controller.setup().get();
        ConfigXmlParser parser = new ConfigXmlParser();
        // Reads the activity's config.xml, which supplies the plugin entries and the preferences
        // used below.
        parser.parse(activity);
        webView = (CordovaWebView) Proxy.newProxyInstance(CordovaWebView.class.getClassLoader(),
                new Class<?>[] {CordovaWebView.class}, (proxy, method, args) ->
                {
                    switch (method.getName())
                    {
                        case "getContext":
                            return activity;
                        case "getPreferences":
                            return parser.getPreferences();
                        case "sendPluginResult":
                            // sendPluginResult(PluginResult, String) carries the result first and
                            // the callback id second.
                            sent((String) args[1]).add((PluginResult) args[0]);
                            return null;
                        default:
                            // Any other method call throws, so a plugin that reaches for more of
                            // the webview makes the test fail.
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
        pluginManager.init();
        // Hands the PluginManager to CordovaInterfaceImpl, which needs it to route activity and
        // permission results to plugins.
        cordova.onCordovaInit(pluginManager);
    }

    /** Calls the action as the JavaScript bridge does; the results JavaScript gets for the call. */
    List<PluginResult> exec(String action, String rawArgs)
    {
        // Ids run DmaPlugin1, DmaPlugin2 and so on, so no two calls on one host share a result
        // list.
        String callbackId = "DmaPlugin" + ++callbackIds;
        pluginManager.exec("DmaPlugin", action, callbackId, rawArgs);
        return sent(callbackId);
    }

    List<PluginResult> sent(String callbackId)
    {
        // computeIfAbsent gives exec and sendPluginResult the same list, whichever of them reaches
        // it first.
        return results.computeIfAbsent(callbackId, id -> new CopyOnWriteArrayList<>());
    }

    /** A result as JavaScript reads it: its status, then its message. */
    static String describe(PluginResult result)
    {
        // The status ordinal indexes Status.values(); a string message is shown unquoted and any
        // other through getMessage, giving for example OK: {"result":true} for a JSON result.
        return PluginResult.Status.values()[result.getStatus()] + ": "
                + (result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage());
    }

    /** The call's results, once they are at least count (the main thread's queued work runs meanwhile). */
    static List<PluginResult> await(List<PluginResult> sent, int count) throws InterruptedException
    {
        // At most 1000 rounds of 10 ms, about 10 s, each round running the tasks queued on the
        // main looper; the list is returned even if count was never reached, so the caller's
        // assertion reports what did arrive.
        for (int i = 0; i < 1000 && sent.size() < count; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return sent;
    }
}
