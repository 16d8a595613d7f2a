/*
 * Wrapper around the passive service settings, reached through getPassiveSettings.
 */
package com.bradania.android.sdk.model.config;

/**
 * Settings beside the jobs.
 */
public class ProbeSettings {
    private PassiveSettings passiveSettings;

    public PassiveSettings getPassiveSettings() {
        return passiveSettings;
    }
}
