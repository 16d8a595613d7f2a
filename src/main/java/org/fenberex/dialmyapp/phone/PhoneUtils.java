/*
 * Posts notifications built from a JSON object. On API 26 and up they go through the CHANNEL_ID
 * channel, created with high importance; below that they use the plain builder. Only the
 * application context is held.
 */
package org.fenberex.dialmyapp.phone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONObject;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.util.ApiCompat;
import org.fenberex.dialmyapp.webview.R;

/**
 * Phone-side helpers of the app: posting a notification whose tap fires the given intent.
 */
public class PhoneUtils
{
    /**
     * The same string serves as the channel id and as the channel name shown in the system
     * settings.
     */
    public static final String CHANNEL_ID = "dma_messages";
    private final Context context;

    public PhoneUtils(Context context)
    {
        // Keeping the application context means a PhoneUtils never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Posts a notification with the json's n_title and n_text; tapping it starts intent.
     */
    @SuppressWarnings("deprecation")
    public void showNotification(Intent intent, JSONObject json)
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Runs on every call; creating a channel whose id already exists doesn't reset what
            // the user changed on it.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_HIGH));
            builder = ApiCompat.newNotificationBuilder(context, CHANNEL_ID);
        }
        else
        {
            builder = new Notification.Builder(context);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes intents that differ only in extras share
        // one PendingIntent, which holds the latest extras; FLAG_IMMUTABLE keeps receivers from
        // altering it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setSmallIcon(R.drawable.dma_ic_launcher_lucy)
                .setContentTitle(json.optString("n_title"))
                .setContentText(json.optString("n_text"))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        BaseApplication.i("showNotification " + json);
        // The id is the current time in milliseconds cut to int, so notifications posted at
        // different milliseconds get different ids and don't replace each other.
        manager.notify((int) System.currentTimeMillis(), builder.build());
    }
}
