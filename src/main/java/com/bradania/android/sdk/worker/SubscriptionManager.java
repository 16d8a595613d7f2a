/*
 * Wraps Android's platform SubscriptionManager, named by its full path because this class shares
 * its simple name. Callers get the active subscription ids, compare a list of states against them,
 * and read the default subscription, the default data subscription and the SIM slot count.
 * getActiveSubIds must run before hasSubIdChanged, because hasSubIdChanged reuses the context that
 * getActiveSubIds kept.
 */
package com.bradania.android.sdk.worker;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.model.subscription.SubscriptionState;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's subscriptions, from Android's SubscriptionManager.
 */
public class SubscriptionManager {

    private static final SubscriptionManager INSTANCE = new SubscriptionManager();

    private Context context;

    public static SubscriptionManager getInstance() {
        return INSTANCE;
    }

    /**
     * The ids of the active subscriptions. The context is kept for hasSubIdChanged.
     */
    public synchronized List<Integer> getActiveSubIds(Context context) {
        this.context = context.getApplicationContext();
        List<Integer> ids = new ArrayList<>();
        // A null list gives an empty id list, not an error.
        List<SubscriptionInfo> infos = this.context.getSystemService(android.telephony.SubscriptionManager.class).getActiveSubscriptionInfoList();
        if (infos != null) {
            for (SubscriptionInfo info : infos) {
                ids.add(info.getSubscriptionId());
            }
        }
        return ids;
    }

    /**
     * True when the active subscriptions are no longer the listed ones.
     */
    public synchronized boolean hasSubIdChanged(List<SubscriptionState> states) {
        List<Integer> listed = new ArrayList<>();
        for (SubscriptionState state : states) {
            listed.add(state.subscriptionId);
        }
        // List.equals also compares order, so states for [1, 2] against active ids [2, 1] report a
        // change. Calling getActiveSubIds here also refreshes the kept context.
        return !listed.equals(getActiveSubIds(context));
    }

    /**
     * Null when there is no default subscription.
     */
    public Integer getDefaultSubId() {
        return valid(android.telephony.SubscriptionManager.getDefaultSubscriptionId());
    }

    /**
     * Null when there is no default data subscription.
     */
    public Integer getDefaultDataSubId() {
        return valid(android.telephony.SubscriptionManager.getDefaultDataSubscriptionId());
    }

    /**
     * The number of phones (SIM slots); null on a device without telephony.
     */
    public Integer getPhoneCount(Context context) {
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class);
        return telephony != null ? telephony.getPhoneCount() : null;
    }

    private static Integer valid(int subId) {
        // Turns the platform's invalid id into null, so callers can tell no subscription apart
        // from a real id.
        return subId != android.telephony.SubscriptionManager.INVALID_SUBSCRIPTION_ID ? subId : null;
    }
}
