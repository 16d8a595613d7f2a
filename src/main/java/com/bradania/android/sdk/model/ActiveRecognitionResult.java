/*
 * Immutable holder for one activity transition, plus a static lookup that turns a DetectedActivity
 * type into a readable name.
 */
package com.bradania.android.sdk.model;

import com.google.android.gms.location.DetectedActivity;

/**
 * One activity transition as the "ARE" state broadcast carries it.
 */
public class ActiveRecognitionResult {
    /** A DetectedActivity type. */
    public final int activityType;
    /** ActivityTransition.ACTIVITY_TRANSITION_ENTER or _EXIT. */
    public final int transitionType;
    public final long elapsedRealTimeNanos;

    /**
     * Stores the three values as given with no range check, so an unlisted type only shows up as
     * UNKNOWN by name.
     */
    public ActiveRecognitionResult(int activityType, int transitionType, long elapsedRealTimeNanos) {
        this.activityType = activityType;
        this.transitionType = transitionType;
        this.elapsedRealTimeNanos = elapsedRealTimeNanos;
    }

    /**
     * Each listed DetectedActivity constant maps to its own name; DetectedActivity.UNKNOWN and any
     * value not listed fall to the default and give "UNKNOWN".
     */
    public static String getActivityTypeName(int activityType) {
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE:
                return "IN_VEHICLE";
            case DetectedActivity.ON_BICYCLE:
                return "ON_BICYCLE";
            case DetectedActivity.ON_FOOT:
                return "ON_FOOT";
            case DetectedActivity.STILL:
                return "STILL";
            case DetectedActivity.TILTING:
                return "TILTING";
            case DetectedActivity.WALKING:
                return "WALKING";
            case DetectedActivity.RUNNING:
                return "RUNNING";
            default:
                return "UNKNOWN";
        }
    }
}
