/*
 * Stand-in for the SDK's upload server (not the real service): a wss endpoint on loopback port
 * 8088 with a self-signed certificate (okhttp's mockwebserver and okhttp-tls). Every request is
 * taken as a WebSocket, and the bytes of the frames it receives are counted.
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

public class UploadServer implements AutoCloseable
{
    public static final int PORT = 8088;

    private final MockWebServer server = new MockWebServer();
    private final AtomicLong bytesReceived = new AtomicLong();

    public UploadServer() throws IOException
    {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1")
                .build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        final WebSocketListener counter = new WebSocketListener()
        {
            @Override
            public void onMessage(WebSocket webSocket, String text)
            {
                bytesReceived.addAndGet(text.getBytes(StandardCharsets.UTF_8).length);
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes)
            {
                bytesReceived.addAndGet(bytes.size());
            }
        };
        server.setDispatcher(new Dispatcher()
        {
            @Override
            public MockResponse dispatch(RecordedRequest request)
            {
                return new MockResponse().withWebSocketUpgrade(counter);
            }
        });
        server.start(InetAddress.getLoopbackAddress(), PORT);
    }

    public long getBytesReceived()
    {
        return bytesReceived.get();
    }

    @Override
    public void close() throws IOException
    {
        server.shutdown();
    }
}
