/*
 * Per-app override read from the probe config: a package name and, optionally, a mobile data limit
 * in MB, both behind getters only.
 */
package com.bradania.android.sdk.model.config;

/**
 * Values for one host app that replace the config-wide ones.
 */
public class AppOverride {
    private String packageName;
    private Long mobileDataLimitMb;

    public String getPackageName() {
        return packageName;
    }

    /**
     * Null keeps the config-wide limit.
     */
    public Long getMobileDataLimitMb() {
        return mobileDataLimitMb;
    }
}
