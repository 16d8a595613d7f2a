/*
 * Callback pair through which LocationTask and LocationHelper report a fix or a failure.
 */
package com.bradania.android.sdk.tools.location;

import android.location.Location;

/**
 * Receives location fixes, or the reason none could be had.
 */
public interface LocationListener {
    void onLocationChanged(Location location);

    void onFailed(String message);
}
