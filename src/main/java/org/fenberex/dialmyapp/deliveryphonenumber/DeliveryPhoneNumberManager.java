package org.fenberex.dialmyapp.deliveryphonenumber;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import org.fenberex.dialmyapp.api.RestClientConfiguration;
import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.app.InjectingRef;
import org.fenberex.dialmyapp.app.ValueReportingSubsystem;
import org.fenberex.dialmyapp.app.WakeUpServiceJob;
import org.fenberex.dialmyapp.netconnection.responseparsers.StringResponseParser;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.NetResponseData;
import org.fenberex.dialmyapp.rest.RequestMethod;

/**
 * Requests /msisdn/header, but only when the device is on cellular without Wi-Fi. After a 200
 * response with a body, it reschedules itself on a 30-day period and records that it has been
 * done.
 */
public class DeliveryPhoneNumberManager extends ValueReportingSubsystem
{
    public static final String NAME = "DeliveryPhoneNumberManager";
    public static final String DELIVERY_PHONE_NUMBER_WAS_DONE_KEY = "delivery_phone_number_was_done";
    public static final boolean NEED_TO_BE_START = true;
    /**
     * 1 day = 86,400,000 ms, 30 days = 2,592,000,000 ms. NEW_NEED_TO_UPDATE_PERIOD is one day
     * longer than NEW_UPDATE_PERIOD.
     */
    public static final Long DEFAULT_UPDATE_PERIOD = TimeUnit.DAYS.toMillis(1);
    public static final Long NEW_UPDATE_PERIOD = TimeUnit.DAYS.toMillis(30);
    public static final Long NEW_NEED_TO_UPDATE_PERIOD = TimeUnit.DAYS.toMillis(31);

    public DeliveryPhoneNumberManager(Context context)
    {
        super(context, NAME, "delivery phone");
    }

    @Override
    protected Long getDefaultUpdatePeriod()
    {
        return DEFAULT_UPDATE_PERIOD;
    }

    @Override
    protected Object wantToSend()
    {
        // getActiveNetwork needs API 23. Below that, the check is skipped, the timestamp is
        // stamped and null is returned, so nothing is sent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            i("start check network type");
            ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = connectivityManager.getActiveNetwork();
            // A missing network or missing capabilities returns before the timestamp is stamped,
            // so the next run tries again.
            if(network == null)
                return null;
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if(networkCapabilities == null)
                return null;

            boolean wifi = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            boolean cellular = networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            i("network wifi=" + wifi + " | network cellular=" + cellular);
            // Only a cellular-only connection yields a payload. Both exits stamp the timestamp, so
            // a Wi-Fi run also counts as an attempt.
            if(!wifi && cellular)
            {
                super.updateLastUpdateValue(System.currentTimeMillis());
                return true;
            }
        }
        super.updateLastUpdateValue(System.currentTimeMillis());
        return null;
    }

    @Override
    protected boolean doSend(Object data) throws Exception
    {
        // Identity checks are enough: wantToSend yields only autoboxed true (Boolean.TRUE) or
        // null.
        if( data == Boolean.FALSE || data == null)
            return false;
        i("Try send request");
        final String url = "http://" + RestClientConfiguration.getAPIServerHost(application) + "/msisdn/header";
        URI uri = null;
        try
        {
            uri = new URI(url);
        }
        catch (URISyntaxException e)
        {
            e("Failed to parse URI of header enrichment target", e);
            return false;
        }
        NetRequestData requestData = new NetRequestData(RequestMethod.GET, uri);
        requestData.setParser(new StringResponseParser());
        NetResponseData responseData = netConnection.getSyncResponse(requestData);
        i("responsecode for GET /msisdn/header=" + responseData.getCode());
        if(responseData.getBody() != null )
        {
            i("response body=" + responseData.getBody());
        }
        // Any other code or a null body still returns true, but it neither switches the schedule
        // nor sets the done flag.
        if(responseData.getCode() == HttpURLConnection.HTTP_OK && responseData.getBody() != null)
        {
            // The same configured period is used for both arguments; it falls back to 30 days for
            // NAME.
            WakeUpServiceJob.scheduleRepeatingJobWorkManager(NAME,
                    InjectingRef.getConfiguredUpdatePeriod(application, NAME, NEW_UPDATE_PERIOD),
                    InjectingRef.getConfiguredUpdatePeriod(application, NAME, NEW_UPDATE_PERIOD),
                    new Bundle(), NEED_TO_BE_START, application);
            application.getPreferences().putBoolean(DELIVERY_PHONE_NUMBER_WAS_DONE_KEY, true);
        }
        return true;
    }

    /**
     * Staleness threshold: 31 days once the done flag is set, otherwise the default.
     */
    public static Long getDefaultNeedToUpdatePeriod( BaseApplication application)
    {
        boolean deliveryPhoneNumberWasDone = application.getPreferences().getBoolean(DELIVERY_PHONE_NUMBER_WAS_DONE_KEY, false);
        if(deliveryPhoneNumberWasDone)
            return NEW_NEED_TO_UPDATE_PERIOD;
        else
            return DEFAULT_NEED_TO_UPDATE_PERIOD;
    }
}
