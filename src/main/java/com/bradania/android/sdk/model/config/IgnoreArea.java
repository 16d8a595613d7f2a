package com.bradania.android.sdk.model.config;

/**
 * A circle where a job does not run.
 */
public class IgnoreArea extends AreaConfig {
}
