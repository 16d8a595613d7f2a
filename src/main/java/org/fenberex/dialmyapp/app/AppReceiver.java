package org.fenberex.dialmyapp.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The manifest's receiver for android.intent.action.PHONE_STATE: hands each intent to the app's
 * ReceivingManager.
 */
public class AppReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        ((BaseApplication) context.getApplicationContext()).getReceivingManager().onReceive(this, intent);
    }
}
