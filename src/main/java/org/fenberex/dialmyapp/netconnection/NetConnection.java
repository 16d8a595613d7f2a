/*
 * Performs one blocking HTTP exchange and returns its result as a NetResponseData. NetRequestData
 * supplies the URI, the method, an optional JSON body and an optional parser. The body is written
 * before the response code is read, and only 2xx bodies are read and parsed. Every exception
 * becomes code -1, and the connection is disconnected in the finally block after the return value
 * has been built.
 */
package org.fenberex.dialmyapp.netconnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.fenberex.dialmyapp.app.BaseApplication;
import org.fenberex.dialmyapp.rest.NetRequestData;
import org.fenberex.dialmyapp.rest.NetResponseData;
import org.fenberex.dialmyapp.util.StreamUtils;

/**
 * Sends one request to a server and waits for its answer, with the configured user agent.
 */
public class NetConnection
{
    /**
     * Used for the connect timeout and for the read timeout, each counted on its own, so one call
     * can wait longer than 15 s in total.
     */
    private static final int TIMEOUT_MS = 15000;
    private final BaseApplication application;

    public NetConnection(BaseApplication application)
    {
        this.application = application;
    }

    public NetResponseData getSyncResponse(NetRequestData request)
    {
        HttpURLConnection connection = null;
        try
        {
            // The cast holds for http and https URIs; any other scheme throws ClassCastException,
            // which the catch below turns into code -1.
            connection = (HttpURLConnection) request.getUri().toURL().openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(request.getMethod().name());
            connection.setRequestProperty("User-Agent", application.getConfiguration().getUserAgentStringPrefix(application));
            if (request.getBody() != null)
            {
                // Must be set before getOutputStream, which otherwise throws; the stream is closed
                // before getResponseCode, so the whole body goes out first.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream())
                {
                    out.write(request.getBody().getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            Object body = null;
            // A 404 answer, for example, returns (404, null), because its error stream is never
            // read.
            if (code >= 200 && code < 300)
            {
                InputStream in = connection.getInputStream();
                String text = StreamUtils.getStreamContents(in);
                // StreamUtils returns null on a read error, and that null then reaches the parser
                // or is returned as the body.
                body = request.getParser() != null ? request.getParser().parseResponseText(text) : text;
            }
            return new NetResponseData(code, body);
        }
        catch (Exception e)
        {
            // This also catches a JSONException thrown by the parser, so a malformed 2xx body
            // gives code -1 and not its real code.
            BaseApplication.i("request to " + request.getUri() + " failed: " + e);
            return new NetResponseData(-1, null);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }
}
