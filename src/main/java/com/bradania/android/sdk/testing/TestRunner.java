/*
 * Parses a TestRequest's command text, runs the one supported command, PING, and records the
 * outcome. run splits the command into id, name and key=value settings, picks the server address,
 * then calls ping and then store. That order matters because store copies lastUsedMb, which ping
 * sets. Every outcome, including errors, is saved as a LogEntry named by the request's type and
 * also returned to the caller. lastUsedMb is static and reset to 0 at the start of each run.
 */
package com.bradania.android.sdk.testing;

import android.content.Context;

import com.bradania.android.sdk.Public.EDebug;
import com.bradania.android.sdk.Room.AppDatabase;
import com.bradania.android.sdk.Room.LogEntry;

import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs a TestRequest's command against its server and stores the measurement in the SDK database.
 * PING sends "count" (4) requests of "size" (32) bytes to the server's /ping, which echoes them,
 * and measures each round trip.
 */
public final class TestRunner {

    /** MB that the last run sent and received. */
    public static float lastUsedMb;

    private TestRunner() {
    }

    /**
     * Blocks, so call it off the main thread. Returns the reply, such as
     * "PING|id=a|sent=4|received=4|min=2|avg=3|max=5"; "|RETRY" is appended when the command
     * should be tried again (no reply at all).
     */
    public static String run(Context context, TestRequest request) {
        lastUsedMb = 0f;
        // "PROBE|id=a<CMD>PING|count=2|size=64|" gives id "a" and settings ["PING", "count=2",
        // "size=64", ""]. The -1 limit keeps the empty last item, which has no '=' and is skipped,
        // so params holds count and size.
        final String[] parts = request.command.split("<CMD>", 2);
        final String id = parts[0].substring(parts[0].indexOf("id=") + 3);
        final String[] settings = parts.length > 1 ? parts[1].split("\\|", -1) : new String[]{""};
        final Map<String, String> params = new HashMap<String, String>();
        for (int i = 1; i < settings.length; i++) {
            final int eq = settings[i].indexOf('=');
            if (eq > 0) {
                params.put(settings[i].substring(0, eq), settings[i].substring(eq + 1));
            }
        }
        // With port 9000, "host:8080" and "host" both become "host:9000". At 0 or below, the
        // server is used as given.
        final String server = request.port > 0
                ? request.server.replaceFirst(":\\d+$", "") + ":" + request.port : request.server;

        final String reply;
        if (settings[0].equalsIgnoreCase("PING")) {
            // The timeout is given in seconds. A value of 0 becomes 0 ms, which HttpURLConnection
            // treats as no limit.
            reply = ping(id, server, params, request.timeout * 1000);
        } else {
            // Any other command is answered with an error reply, uses no network, and is stored
            // like a measurement.
            reply = settings[0] + "|id=" + id + "|error=unsupported command";
        }
        store(context, request, server, reply);
        return reply;
    }

    /**
     * versionName of the host app, "" when unknown.
     */
    public static String getAppVersion(Context context) {
        try {
            final String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name != null ? name : "";
        } catch (Exception e) {
            return "";
        }
    }

    private static String ping(String id, String server, Map<String, String> params, int timeoutMs) {
        final int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 4;
        final byte[] payload = new byte[params.containsKey("size") ? Integer.parseInt(params.get("size")) : 32];
        long bytes = 0;
        int received = 0;
        long min = Long.MAX_VALUE;
        long max = 0;
        long sum = 0;
        for (int i = 0; i < count; i++) {
            final long start = System.nanoTime();
            try {
                final HttpURLConnection connection = (HttpURLConnection) new URL("http://" + server + "/ping").openConnection();
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload);
                }
                // Only payload and body bytes are counted, not headers.
                bytes += payload.length;
                try (InputStream in = connection.getInputStream()) {
                    final byte[] buffer = new byte[1024];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        bytes += n;
                    }
                }
                connection.disconnect();
                // The round trip, in whole milliseconds, covers connecting, sending and reading
                // the whole echo. A failed exchange is logged, adds nothing to the results and
                // does not stop the loop.
                final long rtt = (System.nanoTime() - start) / 1000000L;
                received++;
                min = Math.min(min, rtt);
                max = Math.max(max, rtt);
                sum += rtt;
            } catch (Exception e) {
                EDebug.l("TestRunner::ping(): " + server + " -> " + e);
            }
        }
        // Four echoed exchanges of 32 bytes count 4 * (32 + 32) = 256 bytes, about 0.000244 MB.
        lastUsedMb = bytes / (1024f * 1024f);
        final StringBuilder reply = new StringBuilder("PING|id=" + id + "|sent=" + count + "|received=" + received);
        if (received > 0) {
            // avg uses integer division, so 13 ms over 4 replies gives 3. The stats are appended
            // only when a reply came, so Long.MAX_VALUE never appears.
            reply.append("|min=").append(min).append("|avg=").append(sum / received).append("|max=").append(max);
        } else {
            reply.append("|RETRY");
        }
        return reply.toString();
    }

    /**
     * A failure here is only logged, so run returns the reply whether or not it was saved.
     */
    private static void store(Context context, TestRequest request, String server, String reply) {
        try {
            final JSONObject data = new JSONObject();
            data.put("Caller", request.caller);
            data.put("Timestamp", request.timestamp);
            data.put("App", context.getPackageName() + "|" + getAppVersion(context));
            data.put("Server", server);
            data.put("Command", request.command);
            data.put("Reply", reply);
            data.put("UsedMb", lastUsedMb);
            final LogEntry entry = new LogEntry();
            entry.timestamp = System.currentTimeMillis();
            entry.name = request.type;
            entry.data = data.toString();
            AppDatabase.getInstance(context).logDao().insert(entry);
        } catch (Exception e) {
            EDebug.l(e, "TestRunner::store()");
        }
    }
}
