/*
 * Runs an upload throughput test over a secure WebSocket to port 8088 of the given host. run()
 * opens the socket, and once it opens, onOpen keeps sending random ASCII text frames of the
 * current chunk size. Each frame the socket accepts adds its size to TotalBytesWritten, until
 * stopThread sets Stop or send refuses a frame. calculateContentLength picks the chunk size from a
 * measured speed, and that size is static, so it applies to every instance.
 */
package com.bradania.android.sdk.Public;

import java.security.SecureRandom;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public class WebSocketUploadThread extends Thread {

    /**
     * One generator shared by all instances and calls.
     */
    private static SecureRandom secureRandom = new SecureRandom();
    private String UploadURL;
    private volatile Boolean Stop;
    /**
     * Static and shared, so a resize by calculateContentLength changes the frames of every running
     * upload; reads and writes go through the synchronized static accessors.
     */
    private static int CONTENT_LENGTH = 32 * 1024;
    /**
     * Volatile so another thread polling getTotalBytesWritten sees progress; only the onOpen loop
     * writes it.
     */
    private volatile long TotalBytesWritten = 0;
    private static final String ALLOWED_CHARS = "0123456789" //this string defines
            + "ABCDEFGHIJKLMNOPQRSTUVWXYZ" //which characters are used to
            + "abcdefghijklmnopqrstuvwxyz"; //generate a random String

    public WebSocketUploadThread(String UploadURL) {
        this.UploadURL = UploadURL;
        this.Stop = false;
    }

    public synchronized static int getContentLength() {
        return CONTENT_LENGTH;
    }

    public synchronized static void setContentLength(int Length) {
        CONTENT_LENGTH = Length;
    }
    public void stopThread() {
        this.Stop = true;
    }


    public static String secureRandomString(int length)
    {
        // Every allowed character is ASCII, so a UTF-8 text frame carries exactly length bytes;
        // for example, 32768 characters make 32768 bytes, which is why the loop counts
        // getContentLength bytes per frame.
        StringBuilder returnValue = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            returnValue.append(ALLOWED_CHARS.charAt(secureRandom.nextInt(ALLOWED_CHARS.length())));
        }
        return returnValue.toString();
    }


    @Override
    public void run() {
        // newWebSocket returns at once and OkHttp calls the listener on its own threads, so run()
        // ends while the send loop goes on there.
        startTestUsingContentLength();
    }

    /**
     * The server's certificate and host name are checked against the platform's trusted
     * certificates.
     */
    private static OkHttpClient getOkHttpClient() {
        return new OkHttpClient();
    }
    private void startTestUsingContentLength()
    {
        try {
            final OkHttpClient client = getOkHttpClient();
            // Only the host comes from UploadURL; the scheme, port and path are fixed.
            client.newWebSocket(new Request.Builder().url("wss://" + UploadURL + ":8088/").build(), new WebSocketListener() {
                @Override
                public void onClosed(WebSocket webSocket, int code, String reason) {
                    super.onClosed(webSocket, code, reason);
                }

                @Override
                public void onClosing(WebSocket webSocket, int code, String reason) {
                    super.onClosing(webSocket, code, reason);
                }

                @Override
                public void onFailure(WebSocket webSocket, Throwable t, Response response) {

                    super.onFailure(webSocket, t, response);
                }

                @Override
                public void onMessage(WebSocket webSocket, String text) {
                    super.onMessage(webSocket, text);
                }


                @Override
                public void onMessage(WebSocket webSocket, ByteString bytes) {
                    super.onMessage(webSocket, bytes);
                }

                @Override
                public void onOpen(WebSocket webSocket, Response response) {
                    super.onOpen(webSocket, response);
                    // Keep sending random text frames until the thread is stopped. A frame the
                    // socket refuses (it is closing, or its send queue overflowed) ends the upload
                    // and is not counted.
                    while (!Stop && webSocket.send(secureRandomString(getContentLength()))) {
                        setTotalBytesWritten(getTotalBytesWritten() + getContentLength());
                    }
                    // Closes with the normal-closure code 1000, then shuts down this client's
                    // dispatcher executor, since each run builds its own client.
                    webSocket.close(1000, null);
                    client.dispatcher().executorService().shutdown();
                }

            });
        }
        catch(Exception e)
        {
            // Setup failures such as a malformed URL are passed to EDebug.l, and nothing is
            // counted.
            EDebug.l(e);
        }
    }

    /**
     * Maps a speed to a chunk size through ascending thresholds, and the first match wins. For
     * example, 3000 falls under 4000 and gives 16 KiB, while 250000 passes no threshold and gives
     * 1 MiB. Values below 1000, negative ones included, give 8 KiB, and a null argument throws
     * when it is unboxed.
     */
    public static void calculateContentLength(Integer avgCurrentSpeed)
    {

        if (avgCurrentSpeed<1000)
        {
            setContentLength(8*1024);
        }
        else if (avgCurrentSpeed<4000)
        {
            setContentLength(16*1024);
        }
        else if (avgCurrentSpeed<16000)
        {
            setContentLength(32*1024);
        }
        else if (avgCurrentSpeed<32000)
        {
            setContentLength(64*1024);
        }
        else if (avgCurrentSpeed<50000)
        {
            setContentLength(128*1024);
        }
        else if (avgCurrentSpeed<100000)
        {
            setContentLength(256*1024);
        }
        else if (avgCurrentSpeed<250000)
        {
            setContentLength(512*1024);
        }
        else {
            setContentLength(1024*1024);
        }
    }



    public long getTotalBytesWritten() {
        return TotalBytesWritten;
    }

    private void setTotalBytesWritten(long TotalBytesWritten) {
        this.TotalBytesWritten = TotalBytesWritten;
    }
}
