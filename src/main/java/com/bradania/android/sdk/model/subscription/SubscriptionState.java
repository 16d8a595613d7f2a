/*
 * Snapshot of one SIM subscription, built from its TelephonyManager and ConnectivityManager: load
 * reads every active subscription once, update refreshes one in place, isChanged compares two
 * snapshots, and copyFrom carries values over so a kept state can be compared with a fresh one.
 * putInto writes a snapshot as JSON.
 */
package com.bradania.android.sdk.model.subscription;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.TelephonyManager;

import com.bradania.android.sdk.worker.SubscriptionManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the worker watches on one subscription: its serving cell and channel, its data network
 * type, and whether it carries the device's active connection. -1 stands for an unknown cell or
 * channel.
 */
public class SubscriptionState {

    public int subscriptionId;
    public long cellId = -1;
    public int channelNumber = -1;
    /**
     * A TelephonyManager NETWORK_TYPE_ constant; 0, NETWORK_TYPE_UNKNOWN, until the first update.
     */
    public int networkType;
    public boolean activeConnection;

    public SubscriptionState(int subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    /**
     * The subscription id comes through this(...), since copyFrom leaves the id alone.
     */
    public SubscriptionState(SubscriptionState other) {
        this(other.subscriptionId);
        copyFrom(other);
    }

    /**
     * The active subscriptions, each read once.
     */
    public static List<SubscriptionState> load(Context context) {
        List<SubscriptionState> states = new ArrayList<>();
        // Each id gets a fresh state and one update, so the list follows the order of
        // getActiveSubIds, and no active ids give an empty list.
        for (int id : SubscriptionManager.getInstance().getActiveSubIds(context)) {
            SubscriptionState state = new SubscriptionState(id);
            state.update(context);
            states.add(state);
        }
        return states;
    }

    /**
     * Reads the subscription's current values from its TelephonyManager.
     */
    public void update(Context context) {
        // createForSubscriptionId gives a TelephonyManager scoped to this subscription, so the
        // network type and cells read below belong to it rather than to the default one.
        TelephonyManager telephony = context.getSystemService(TelephonyManager.class).createForSubscriptionId(subscriptionId);
        networkType = telephony.getDataNetworkType();
        // Both are reset to -1 first, so a missing serving cell or an unhandled cell type, such as
        // CDMA, leaves them unknown instead of keeping the old values.
        cellId = -1;
        channelNumber = -1;
        CellInfo cell = getServingCell(telephony);
        if (cell instanceof CellInfoLte) {
            CellIdentityLte identity = ((CellInfoLte) cell).getCellIdentity();
            cellId = identity.getCi();
            channelNumber = identity.getEarfcn();
        } else if (cell instanceof CellInfoWcdma) {
            CellIdentityWcdma identity = ((CellInfoWcdma) cell).getCellIdentity();
            cellId = identity.getCid();
            channelNumber = identity.getUarfcn();
        } else if (cell instanceof CellInfoGsm) {
            CellIdentityGsm identity = ((CellInfoGsm) cell).getCellIdentity();
            cellId = identity.getCid();
            channelNumber = identity.getArfcn();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr) {
            CellIdentityNr identity = (CellIdentityNr) ((CellInfoNr) cell).getCellIdentity();
            cellId = identity.getNci();
            channelNumber = identity.getNrarfcn();
        }
        Integer dataSubId = SubscriptionManager.getInstance().getDefaultDataSubId();
        // Example: with subscriptions 1 and 2, default data on 2 and a cellular active network,
        // only state 2 is active; on Wi-Fi both are false, and with no default data id neither is.
        activeConnection = dataSubId != null && dataSubId == subscriptionId && isOnMobileData(context);
    }

    /**
     * The cell the subscription's phone is registered on, or null.
     */
    public static CellInfo getServingCell(TelephonyManager telephony) {
        // getAllCellInfo needs location permission and can return null; a SecurityException from
        // it is not caught here and reaches update's caller.
        List<CellInfo> cells = telephony.getAllCellInfo();
        if (cells != null) {
            for (CellInfo cell : cells) {
                // The first registered cell wins; unregistered entries, such as neighbouring
                // cells, are skipped.
                if (cell.isRegistered()) {
                    return cell;
                }
            }
        }
        return null;
    }

    /**
     * True when the cell, the channel, the network type or the active connection differ.
     */
    public static boolean isChanged(Context context, SubscriptionState previous, SubscriptionState current) {
        // Only the four watched fields are compared; the subscription id is not part of the check,
        // and the context is not used.
        return previous.cellId != current.cellId || previous.channelNumber != current.channelNumber
                || previous.networkType != current.networkType || previous.activeConnection != current.activeConnection;
    }

    public void copyFrom(SubscriptionState other) {
        cellId = other.cellId;
        channelNumber = other.channelNumber;
        networkType = other.networkType;
        activeConnection = other.activeConnection;
    }

    /**
     * Puts this state into subscriptions as the object "subId_&lt;id&gt;".
     */
    public void putInto(JSONObject subscriptions) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("SubId", subscriptionId);
        json.put("CellId", cellId);
        json.put("ChannelNumber", channelNumber);
        json.put("NetworkType", networkType);
        json.put("ActiveConnection", activeConnection);
        // put replaces an entry with the same key, so writing the same subscription twice keeps
        // the latest; subscription 3 becomes "subId_3".
        subscriptions.put("subId_" + subscriptionId, json);
    }

    @Override
    public String toString() {
        return "SubscriptionState{subId=" + subscriptionId + ", cellId=" + cellId + ", channel=" + channelNumber
                + ", networkType=" + networkType + ", activeConnection=" + activeConnection + "}";
    }

    private static boolean isOnMobileData(Context context) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // A null capability result, as with no active network, counts as not on mobile data.
        NetworkCapabilities caps = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }
}
