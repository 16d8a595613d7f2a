/*
 * Config-side command of a job with getters only: an id, its '|'-separated command text, a
 * host:port server, a network type, an on/off flag and three spacing limits.
 */
package com.bradania.android.sdk.model.config;

/**
 * One command of a job, such as "PING|count=4|", run against its server on the network type it
 * names ("wifi" or "mobile"), with its limits per grid cell.
 */
public class PingCommand {
    private String id;
    private String settings;
    private String server;
    private String networkType;
    /**
     * A primitive flag, so false unless the config sets it.
     */
    private boolean enabled;
    /** Minimum seconds between two runs. */
    private long intervalSeconds;
    /** At most countLimit runs in countPeriodSeconds. */
    private long countPeriodSeconds;
    /**
     * Example: countLimit 3 with countPeriodSeconds 3600 allows at most three runs per hour;
     * intervalSeconds 600 also keeps runs ten minutes apart.
     */
    private long countLimit;

    public String getId() {
        return id;
    }

    /**
     * The command and its settings, separated by '|'.
     */
    public String getSettings() {
        return settings;
    }

    /**
     * host:port
     */
    public String getServer() {
        return server;
    }

    public String getNetworkType() {
        return networkType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getIntervalSeconds() {
        return intervalSeconds;
    }

    public long getCountPeriodSeconds() {
        return countPeriodSeconds;
    }

    public long getCountLimit() {
        return countLimit;
    }

    @Override
    public String toString() {
        return "PingCommand{id=" + id + ", settings=" + settings + ", server=" + server
                + ", networkType=" + networkType + ", enabled=" + enabled
                + ", intervalSeconds=" + intervalSeconds + ", countPeriodSeconds=" + countPeriodSeconds
                + ", countLimit=" + countLimit + "}";
    }
}
