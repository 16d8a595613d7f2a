/*
 * Process-wide singleton: start records an elapsed-realtime mark per key in memory, stop turns the
 * span into milliseconds and adds it to a day-prefixed total in PreferenceStore, and getValue adds
 * any running span to that total.
 */
package com.bradania.android.sdk.probe;

import android.content.Context;
import android.os.SystemClock;

import com.bradania.android.sdk.utils.PreferenceStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Milliseconds a key was active today. A span runs from start to stop and is then added to the
 * day's total in PreferenceStore; totals of earlier days are dropped.
 */
public class ActiveTimeTracker {

    private static final ActiveTimeTracker INSTANCE = new ActiveTimeTracker();

    /** Start of each running span, in elapsed realtime. */
    private final HashMap<String, Long> started = new HashMap<>();

    public static ActiveTimeTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void start(String key) {
        // A second start on a running key moves its mark to now, so the time before it is not
        // counted.
        started.put(key, SystemClock.elapsedRealtime());
    }

    public synchronized void stop(Context context, String key) {
        Long from = started.remove(key);
        if (from == null) {
            return;
        }
        String today = today();
        HashMap<String, Long> times = new HashMap<>();
        for (Map.Entry<String, Long> entry : PreferenceStore.getInstance(context).getActiveTimes().entrySet()) {
            if (entry.getKey().startsWith(today)) {
                times.put(entry.getKey(), entry.getValue());
            }
        }
        // Example: 5000 ms stored for today's key plus a 2000 ms span store 7000; a span that
        // crosses midnight is added whole to the day of stop.
        times.put(today + key, stored(times, today + key) + SystemClock.elapsedRealtime() - from);
        PreferenceStore.getInstance(context).saveActiveTimes(times);
    }

    /**
     * Today's active milliseconds for the key, a running span included.
     */
    public synchronized Long getValue(Context context, String key) {
        Long from = started.get(key);
        // elapsedRealtime is not moved by wall-clock changes, so spans stay accurate; only the day
        // prefix comes from the wall clock.
        long running = from != null ? SystemClock.elapsedRealtime() - from : 0;
        return stored(PreferenceStore.getInstance(context).getActiveTimes(), today() + key) + running;
    }

    private static long stored(Map<String, Long> times, String dayKey) {
        Long value = times.get(dayKey);
        return value != null ? value : 0;
    }

    private static String today() {
        // The US locale keeps the digits ASCII, and the '|' keeps the day from running into the
        // key name; the local time zone decides the day.
        return new SimpleDateFormat("yyyyMMdd|", Locale.US).format(new Date());
    }
}
