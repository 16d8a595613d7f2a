/*
 * Gets a ProbeConfig by HTTP GET and falls back to the copy saved in PreferenceStore. load asks
 * fetch for the body and parses it with Gson. Only a body that parses to a non-null config
 * replaces the saved copy. Network errors, non-200 answers and bad JSON all lead to the fallback.
 * Calls block for up to the connect and read timeouts, so they belong off the main thread.
 */
package com.bradania.android.sdk.utils;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.model.config.ProbeConfig;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the probe config from the config server (PreferenceStore's config server URL) and keeps
 * the last good copy, which it returns when the server can't be reached or answers no valid config.
 */
public final class ConfigLoader {

    private static final int TIMEOUT_MS = 10000;

    private ConfigLoader() {
    }

    /**
     * The config for this client; the location, when known, goes with the request. Null when
     * neither the server nor a kept copy has one.
     */
    public static ProbeConfig load(Context context, Location location, String clientId) {
        final PreferenceStore store = PreferenceStore.getInstance(context);
        final Gson gson = new Gson();
        try {
            final String json = fetch(store.getConfigServerUrl(), location, clientId);
            final ProbeConfig config = gson.fromJson(json, ProbeConfig.class);
            // Gson returns null for an empty body, so an empty answer keeps the old copy and falls
            // through to it.
            if (config != null) {
                store.saveProbeConfig(json);
                return config;
            }
        } catch (Exception e) {
            EDebug.l(e, "ConfigLoader::load(): config server failed, using the kept copy");
        }
        final String kept = store.getProbeConfig();
        // The saved copy is parsed again on each fallback.
        return kept != null ? gson.fromJson(kept, ProbeConfig.class) : null;
    }

    /**
     * Same as load.
     */
    public static ProbeConfig loadConfig(Context context, Location location, String clientId) {
        return load(context, location, clientId);
    }

    private static String fetch(String serverUrl, Location location, String clientId) throws Exception {
        // The request is the base URL plus the path segment "config". It carries client and, when
        // a fix is known, lat and lon as query parameters, encoded by Uri.Builder.
        final Uri.Builder uri = Uri.parse(serverUrl).buildUpon().appendPath("config")
                .appendQueryParameter("client", clientId);
        if (location != null) {
            uri.appendQueryParameter("lat", String.valueOf(location.getLatitude()))
                    .appendQueryParameter("lon", String.valueOf(location.getLongitude()));
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
        // 10 s each for connecting and for every read; a timeout throws and load falls back.
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException("config server answered " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toString("UTF-8");
            }
        } finally {
            // Runs on every path, including the thrown non-200 error.
            connection.disconnect();
        }
    }
}
