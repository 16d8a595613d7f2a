package org.fenberex.dialmyapp.testing;

import androidx.work.testing.WorkManagerTestInitHelper;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * BaseApplication whose start already uses work-testing's WorkManager, so that no real
 * WorkManager runs the app's scheduled work on its own threads beside a test.
 */
public class TestWorkApplication extends BaseApplication
{
    @Override
    public void onCreate()
    {
        WorkManagerTestInitHelper.initializeTestWorkManager(this);
        super.onCreate();
    }
}
