/*
 * Stand-in for the SDK's upload server (not the real service): a wss endpoint on loopback port
 * 8088 with a self-signed certificate (okhttp's mockwebserver and okhttp-tls). Every request is
 * taken as a WebSocket, and the bytes of the frames it receives are counted. The SDK checks the server's
 * certificate, so a run has this process trust it first (trustItsCertificate).
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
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
    private final HeldCertificate certificate;

    public UploadServer() throws IOException
    {
        certificate = new HeldCertificate.Builder()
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

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason)
            {
                webSocket.close(code, null);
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

    /**
     * Makes this process trust the server's certificate, as a device trusts an installed one: a
     * key store holding just that certificate becomes the JVM's trust store.
     */
    public void trustItsCertificate() throws IOException, GeneralSecurityException
    {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("upload-server", certificate.certificate());
        File file = File.createTempFile("upload-server", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file))
        {
            store.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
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
