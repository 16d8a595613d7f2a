/*
 * Reads each subscription's serving cell through that subscription's own TelephonyManager and
 * writes one flat set of fields per subscription, whatever the radio technology. Each technology
 * maps its area code and physical id onto the same AreaCode and PhysicalCellId keys, so readers
 * check CellType to know which kind they hold.
 */
package com.bradania.android.sdk.worker.modules;

import android.content.Context;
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

import com.bradania.android.sdk.model.subscription.SubscriptionState;
import com.bradania.android.sdk.worker.SampleModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each subscription's serving cell: its technology, MCC, MNC, area code (TAC or LAC) and physical
 * id (PCI, PSC or BSIC).
 */
public class CellModule extends SampleModule {

    public CellModule(Context context) {
        super(context, "Cell");
    }

    @Override
    protected void sample(SubscriptionState state, JSONObject values) throws JSONException {
        // getMccString and getMncString exist only from API 28, so older devices add nothing, and
        // update keeps any earlier reading.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        // A null cell, or a cell of any other technology, matches no branch and leaves values
        // empty.
        CellInfo cell = SubscriptionState.getServingCell(telephony(state));
        if (cell instanceof CellInfoLte) {
            CellIdentityLte identity = ((CellInfoLte) cell).getCellIdentity();
            put(values, "LTE", identity.getMccString(), identity.getMncString(), identity.getTac(), identity.getPci());
        } else if (cell instanceof CellInfoWcdma) {
            CellIdentityWcdma identity = ((CellInfoWcdma) cell).getCellIdentity();
            put(values, "WCDMA", identity.getMccString(), identity.getMncString(), identity.getLac(), identity.getPsc());
        } else if (cell instanceof CellInfoGsm) {
            CellIdentityGsm identity = ((CellInfoGsm) cell).getCellIdentity();
            put(values, "GSM", identity.getMccString(), identity.getMncString(), identity.getLac(), identity.getBsic());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && cell instanceof CellInfoNr) {
            CellIdentityNr identity = (CellIdentityNr) ((CellInfoNr) cell).getCellIdentity();
            put(values, "NR", identity.getMccString(), identity.getMncString(), identity.getTac(), identity.getPci());
        }
    }

    private static void put(JSONObject values, String type, String mcc, String mnc, int area, int physicalId) throws JSONException {
        values.put("CellType", type);
        values.put("Mcc", mcc);
        values.put("Mnc", mnc);
        // Example: an LTE cell with TAC 12345 and PCI 7 gives AreaCode 12345 and PhysicalCellId 7.
        // A null MCC or MNC string leaves that key out.
        values.put("AreaCode", area);
        values.put("PhysicalCellId", physicalId);
    }
}
