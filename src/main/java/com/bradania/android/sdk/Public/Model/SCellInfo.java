/*
 * Immutable, serializable record of one cell seen in a speed test: its radio type, id and signal
 * strength, printed compactly by toString.
 */
package com.bradania.android.sdk.Public.Model;

import java.io.Serializable;

/**
 * A cell seen during a speed test.
 */
public class SCellInfo implements Serializable {

    private static final long serialVersionUID = 0L;

    /** Radio technology, such as "LTE" or "NR". */
    public final String type;
    public final long cellId;
    /** Signal strength in dBm. */
    public final int dbm;

    public SCellInfo(String type, long cellId, int dbm) {
        this.type = type;
        this.cellId = cellId;
        this.dbm = dbm;
    }

    @Override
    public String toString() {
        // For type "LTE", cell 42 and -95 dBm this gives "LTE:42@-95dBm".
        return type + ":" + cellId + "@" + dbm + "dBm";
    }
}
