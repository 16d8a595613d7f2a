/*
 * Immutable record of one command run: job, grid cell and command ids plus the time of the run,
 * read through getters only.
 */
package com.bradania.android.sdk.model;

/**
 * One command run of a job in a grid cell. Kept in PreferenceStore through Gson.
 */
public class TestResult {
    private final String jobId;
    private final String cellId;
    private final String commandId;
    private final long timestamp;

    /**
     * Stores the values as given; nothing checks them for null.
     */
    public TestResult(String jobId, String cellId, String commandId, long timestamp) {
        this.jobId = jobId;
        this.cellId = cellId;
        this.commandId = commandId;
        this.timestamp = timestamp;
    }

    public String getJobId() {
        return jobId;
    }

    public String getCellId() {
        return cellId;
    }

    public String getCommandId() {
        return commandId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
