package org.fenberex.dialmyapp.messages.fcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;
import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.netconnection.NetConnection;
import org.fenberex.dialmyapp.phone.PhoneUtils;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.RequestMethod;

/**
 * Push messages: subscribing the device's push token at the app's API server, and showing a
 * received message as a notification.
 */
public class FcmHandler
{
    /** Answered on the main thread once the API server has taken the token, or has not. */
    public interface OnSubscribePushesListener
    {
        void onSuccess();

        void onError();
    }

    /**
     * Sends the token (with the extras' entries) to the API server's POST /push/subscribe on a
     * worker thread: onSuccess on a 2xx answer, onError on another answer or none. A null token
     * answers onError at once.
     */
    public static void onTokenReceived(Context context, String token, Bundle extras, OnSubscribePushesListener listener)
    {
        if (token == null)
        {
            listener.onError();
            return;
        }
        BaseApplication application = (BaseApplication) context.getApplicationContext();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(() ->
        {
            boolean subscribed = subscribe(application, token, extras);
            mainHandler.post(subscribed ? listener::onSuccess : listener::onError);
        }, "push-subscribe").start();
    }

    private static boolean subscribe(BaseApplication application, String token, Bundle extras)
    {
        try
        {
            JSONObject body = new JSONObject();
            for (String key : extras.keySet())
                body.put(key, JSONObject.wrap(extras.get(key)));
            body.put("token", token);
            NetRequestData request = new NetRequestData(RequestMethod.POST,
                    new URI("http://" + RestClientConfiguration.getAPIServerHost(application) + "/push/subscribe"));
            request.setBody(body.toString());
            int code = new NetConnection(application).getSyncResponse(request).getCode();
            BaseApplication.i("push subscribe answered " + code);
            return code >= 200 && code < 300;
        }
        catch (Exception e)
        {
            BaseApplication.i("push subscribe failed: " + e);
            return false;
        }
    }

    /**
     * Shows the message's n_title and n_text (from its "data" object when it has one) as a
     * notification that opens the app.
     */
    public static void onNewMessageReceived(Context context, String payload) throws JSONException
    {
        JSONObject message = new JSONObject(payload);
        JSONObject data = message.optJSONObject("data");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        new PhoneUtils(context).showNotification(intent, data != null ? data : message);
    }
}
