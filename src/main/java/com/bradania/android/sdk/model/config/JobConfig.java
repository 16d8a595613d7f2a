/*
 * Config-side description of one job, with getters for everything except hourFrequency, which is a
 * public field read directly.
 */
package com.bradania.android.sdk.model.config;

import java.util.List;

/**
 * One probe job: where it runs (test areas, less ignore areas; anywhere without test areas), for
 * which host apps and SDK versions, how often, its grid size in meters and its commands.
 */
public class JobConfig {
    private String id;
    private List<String> appIds;
    private List<String> sdkVersions;
    /** Runs per hour at most; null or 0 for no limit. */
    public Integer hourFrequency;
    /**
     * A primitive, so it reads 0 unless a value is set.
     */
    private long gridSize;
    private List<AreaConfig> testAreas;
    private List<IgnoreArea> ignoreAreas;
    private List<PingCommand> commands;

    public String getId() {
        return id;
    }

    /**
     * Package names of the host apps the job runs in.
     */
    public List<String> getAppIds() {
        return appIds;
    }

    public List<String> getSdkVersions() {
        return sdkVersions;
    }

    public long getGridSize() {
        return gridSize;
    }

    /**
     * Areas where the job may run, as plain AreaConfig circles, while ignoreAreas holds IgnoreArea
     * ones.
     */
    public List<AreaConfig> getTestAreas() {
        return testAreas;
    }

    public List<IgnoreArea> getIgnoreAreas() {
        return ignoreAreas;
    }

    public List<PingCommand> getCommands() {
        return commands;
    }
}
