package com.bradania.android.sdk.worker.modules;

import android.content.Context;
import android.location.Location;
import android.net.TrafficStats;

import com.bradania.android.sdk.model.subscription.SubscriptionState;
import com.bradania.android.sdk.worker.SampleModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bytes the device received and sent from the first update after a reset to the latest one.
 */
public class TrafficModule extends SampleModule {

    private long firstRx = -1;
    private long firstTx;
    private long rxBytes;
    private long txBytes;

    public TrafficModule(Context context) {
        super(context, "Traffic");
    }

    @Override
    public synchronized void update(Location location, SubscriptionState[] states) {
        long rx = TrafficStats.getTotalRxBytes();
        long tx = TrafficStats.getTotalTxBytes();
        if (firstRx < 0) {
            firstRx = rx;
            firstTx = tx;
        }
        rxBytes = rx - firstRx;
        txBytes = tx - firstTx;
        super.update(location, states);
    }

    @Override
    protected void sample(SubscriptionState state, JSONObject values) throws JSONException {
        values.put("RxBytes", rxBytes);
        values.put("TxBytes", txBytes);
    }

    @Override
    public synchronized void reset() {
        super.reset();
        firstRx = -1;
    }
}
