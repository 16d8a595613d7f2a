/*
 * Stand-in for the app's API server (not the real service): a small HTTP server on loopback.
 * GET /msisdn/header answers 200 with the phone number that the mobile network's header
 * enrichment would give the request (the number it is started with, standing for the carrier),
 * and 404 when it has none. POST /push/subscribe takes a push subscription: a JSON body whose
 * "token" it keeps, answering 200, or 400 when the token is missing or empty.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer implements AutoCloseable
{
    private final HttpServer server;
    private final String msisdn;
    /** Each request as "METHOD path", in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The push tokens subscribed, in the order they came. */
    public final List<String> pushTokens = new CopyOnWriteArrayList<>();

    public ApiServer(String msisdn) throws IOException
    {
        this.msisdn = msisdn;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/msisdn/header", this::header);
        server.createContext("/push/subscribe", this::subscribe);
        server.start();
    }

    /** host:port, the value for the app's api_server_host setting. */
    public String getHost()
    {
        return "localhost:" + server.getAddress().getPort();
    }

    private void header(HttpExchange exchange) throws IOException
    {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        if (msisdn == null)
            answer(exchange, 404, "");
        else
            answer(exchange, 200, msisdn);
    }

    private void subscribe(HttpExchange exchange) throws IOException
    {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token;
        try
        {
            token = new JSONObject(body).optString("token");
        }
        catch (JSONException e)
        {
            token = "";
        }
        if (token.isEmpty())
        {
            answer(exchange, 400, "token missing");
            return;
        }
        pushTokens.add(token);
        answer(exchange, 200, "");
    }

    static void answer(HttpExchange exchange, int code, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    @Override
    public void close()
    {
        server.stop(0);
    }
}
