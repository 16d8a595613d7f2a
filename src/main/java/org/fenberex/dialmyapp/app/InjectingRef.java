package org.fenberex.dialmyapp.app;

/**
 * Update periods that a setting ("update_period_" + subsystem name, in ms) can override.
 */
public class InjectingRef
{
    private static final String UPDATE_PERIOD_KEY_PREFIX = "update_period_";

    public static Long getConfiguredUpdatePeriod(BaseApplication application, String name, Long defaultPeriod)
    {
        return application.getPreferences().getLong(UPDATE_PERIOD_KEY_PREFIX + name, defaultPeriod);
    }
}
