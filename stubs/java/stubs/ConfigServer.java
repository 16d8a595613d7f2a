/*
 * Stand-in for the SDK's config server (not the real service): a small HTTP server on loopback.
 * GET /config answers the probe config it is started with (stubs/probe-config.json by default),
 * with "$SELF" replaced by its own host:port so that commands can name it as their server.
 * POST /ping echoes the request body: the target that PING commands measure.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConfigServer implements AutoCloseable
{
    private final HttpServer server;
    private final String config;
    /** Each request as "METHOD path[?query]", in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** Serves the file that ships in stubs/. */
    public ConfigServer() throws IOException
    {
        this(new String(Files.readAllBytes(Paths.get("stubs/probe-config.json")), StandardCharsets.UTF_8));
    }

    public ConfigServer(String config) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.config = config.replace("$SELF", getHost());
        server.createContext("/config", this::config);
        server.createContext("/ping", this::ping);
        server.start();
    }

    /** host:port */
    public String getHost()
    {
        return "localhost:" + server.getAddress().getPort();
    }

    /** The value for the SDK's config server URL setting. */
    public String getUrl()
    {
        return "http://" + getHost();
    }

    private void config(HttpExchange exchange) throws IOException
    {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        ApiServer.answer(exchange, 200, config);
    }

    private void ping(HttpExchange exchange) throws IOException
    {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        byte[] body;
        try (InputStream in = exchange.getRequestBody())
        {
            body = in.readAllBytes();
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    @Override
    public void close()
    {
        server.stop(0);
    }
}
