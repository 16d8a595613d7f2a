/*
 * Immutable grid cell of a job; only the job id and the cell id have getters, while the corner
 * coordinates and size appear only in toString.
 */
package com.bradania.android.sdk.model.config;

/**
 * A job's grid cell: its corner in degrees, its size in meters and its "lat:lon" id.
 */
public class GridGeofence {
    private final String jobId;
    private final double latitude;
    private final double longitude;
    private final long gridSize;
    private final String cellId;

    /**
     * Values are kept as given; the cell id is not recomputed from latitude and longitude here, so
     * the caller must keep them in step.
     */
    public GridGeofence(String jobId, double latitude, double longitude, long gridSize, String cellId) {
        this.jobId = jobId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.gridSize = gridSize;
        this.cellId = cellId;
    }

    public String getJobId() {
        return jobId;
    }

    public String getCellId() {
        return cellId;
    }

    @Override
    public String toString() {
        return "GridGeofence{jobId=" + jobId + ", cellId=" + cellId + ", latitude=" + latitude
                + ", longitude=" + longitude + ", gridSize=" + gridSize + "}";
    }
}
