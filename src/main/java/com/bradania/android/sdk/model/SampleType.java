/*
 * Holder class, never instantiated, for the enum of sample sources.
 */
package com.bradania.android.sdk.model;

/**
 * Kinds of stored samples.
 */
public final class SampleType {

    private SampleType() {
    }

    /**
     * Where a sample was stored.
     */
    public enum Source {
        DB_LOG_PM
    }
}
