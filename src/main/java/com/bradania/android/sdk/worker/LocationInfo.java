package com.bradania.android.sdk.worker;

/**
 * What the passive service needs to know about its location and its time budget.
 */
public class LocationInfo {
    /** No stored fix is fresh and accurate enough, so a fix should be asked for. */
    public boolean forceLocationRequest;
    /** Today's passive collection time has passed its limit. */
    public boolean reachedMaxCollectionTime;
}
