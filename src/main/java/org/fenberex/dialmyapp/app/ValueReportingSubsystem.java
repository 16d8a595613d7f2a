package org.fenberex.dialmyapp.app;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.netconnection.NetConnection;

/**
 * A part of the app that now and then finds a value and sends it to the API server: run() asks
 * wantToSend, then sends what it gave through doSend.
 */
public abstract class ValueReportingSubsystem
{
    /**
     * How old the last update may grow before the subsystem counts as stale.
     */
    public static final Long DEFAULT_NEED_TO_UPDATE_PERIOD = TimeUnit.HOURS.toMillis(12);
    private static final String LAST_UPDATE_KEY_PREFIX = "last_update_";

    protected final BaseApplication application;
    protected final NetConnection netConnection;
    private final String name;
    private final String description;

    public ValueReportingSubsystem(Context context, String name, String description)
    {
        this.application = (BaseApplication) context.getApplicationContext();
        this.netConnection = new NetConnection(application);
        this.name = name;
        this.description = description;
    }

    protected abstract Long getDefaultUpdatePeriod();

    /**
     * The value to send, or null when there is nothing to send now.
     */
    protected abstract Object wantToSend();

    protected abstract boolean doSend(Object data) throws Exception;

    /**
     * One pass: true when something was sent.
     */
    public boolean run()
    {
        try
        {
            Object data = wantToSend();
            if (data == null)
            {
                i("nothing to send");
                return false;
            }
            return doSend(data);
        }
        catch (Exception ex)
        {
            e("sending " + description + " failed", ex);
            return false;
        }
    }

    protected void updateLastUpdateValue(long time)
    {
        application.getPreferences().putLong(LAST_UPDATE_KEY_PREFIX + name, time);
    }

    public long getLastUpdateValue()
    {
        return application.getPreferences().getLong(LAST_UPDATE_KEY_PREFIX + name, 0);
    }

    protected void i(String message)
    {
        Log.i(BaseApplication.TAG, name + ": " + message);
    }

    protected void e(String message, Throwable throwable)
    {
        Log.e(BaseApplication.TAG, name + ": " + message, throwable);
    }
}
