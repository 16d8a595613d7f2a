/*
 * Root of the probe config: job list, settings, a global mobile data limit and per-app overrides,
 * all behind getters; the limit is a boxed Long, so it can be null.
 */
package com.bradania.android.sdk.model.config;

import java.util.List;

/**
 * The probe config the config server sends: jobs, settings and the mobile data limit.
 */
public class ProbeConfig {
    private List<JobConfig> jobs;
    private ProbeSettings settings;
    private Long mobileDataLimitMb;
    private List<AppOverride> appOverrides;

    public List<JobConfig> getJobs() {
        return jobs;
    }

    public ProbeSettings getSettings() {
        return settings;
    }

    /**
     * Mobile data that tests may use in 30 days, in MB.
     */
    public Long getMobileDataLimitMb() {
        return mobileDataLimitMb;
    }

    public List<AppOverride> getAppOverrides() {
        return appOverrides;
    }
}
