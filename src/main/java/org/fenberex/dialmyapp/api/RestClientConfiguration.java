package org.fenberex.dialmyapp.api;

import org.fenberex.dialmyapp.app.BaseApplication;

/**
 * Where the app's API server is: the "api_server_host" setting (host[:port]).
 */
public class RestClientConfiguration
{
    public static final String API_SERVER_HOST_KEY = "api_server_host";
    public static final String DEFAULT_API_SERVER_HOST = "localhost:8080";

    public static String getAPIServerHost(BaseApplication application)
    {
        return application.getPreferences().getString(API_SERVER_HOST_KEY, DEFAULT_API_SERVER_HOST);
    }
}
