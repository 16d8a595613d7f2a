package org.fenberex.dialmyapp.app;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.fenberex.dialmyapp.phone.AbstractCallReceiver;

/**
 * Hands each intent that AppReceiver gets to the registered call receivers.
 */
public class ReceivingManager
{
    private final List<AbstractCallReceiver> receivers = new ArrayList<>();

    public void register(AbstractCallReceiver receiver)
    {
        receivers.add(receiver);
    }

    public void onReceive(AppReceiver appReceiver, Intent intent)
    {
        for (AbstractCallReceiver receiver : receivers)
            receiver.onReceive(this, appReceiver, intent);
    }
}
