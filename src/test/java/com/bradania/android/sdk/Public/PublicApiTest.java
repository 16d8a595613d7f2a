/*
 * Exercises public SDK classes against local servers. It covers EDebug logging and log sharing,
 * PacketLossTest's UDP measurement against lossy, silent and malformed peers,
 * WebSocketUploadThread's TLS upload and its content-length bands, and SpeedTestResult's builder,
 * validity checks and Java serialization. Static state in these classes outlives a single test, so
 * the tests reset it themselves: EDebug's file fields through reflection, and the upload content
 * length back to 32 KiB.
 */
package com.bradania.android.sdk.Public;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.bradania.android.sdk.Public.Model.SCellInfo;
import com.bradania.android.sdk.encoding.LogEncoder;
import com.bradania.android.sdk.utils.StringEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.PacketLossServer;
import stubs.UploadServer;

@RunWith(RobolectricTestRunner.class)
public class PublicApiTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void logGoesPlainToLogcatAndOLogEncodedToTheFileWhichSendLogFilesShares() throws Exception {
        // Both fields are reset so the file read below is the one this test's application writes.
        for (String name : new String[]{"file", "fileWriter"}) { // EDebug keeps its file per process
            Field field = EDebug.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        EDebug.initWritableLogs(app);
        List<String> outLines = new ArrayList<>();
        // outLog captures each formatted line. It is cleared right afterwards so later logging
        // doesn't append to this list.
        EDebug.outLog = outLines::add;
        EDebug.l("speed %d%%", 42);
        EDebug.outLog = null;
        // %% formats to a literal percent sign, so the message reads speed 42%.
        assertTrue(outLines.get(0).endsWith(" -> speed 42%"));
        assertTrue(ShadowLog.getLogsForTag("MAIN_LOG").stream().anyMatch(item -> item.msg.equals("speed 42%")));
        // Takes the first file in the directory as the log, which relies on it being the only file
        // there.
        File file = app.getExternalFilesDir(null).listFiles()[0];
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The file holds the line encoded twice, by StringEncoder and then by LogEncoder, between
        // markers. Logcat gets the plain text.
        assertTrue(text.endsWith("#???# " + LogEncoder.encode(StringEncoder.encode("speed 42%")) + " #/???#\n"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // First round: confirming with nothing selected shows a toast and starts no activity.
        EDebug.sendLogFiles(activity);
        clickOk();
        assertEquals("No selected log files", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        EDebug.sendLogFiles(activity);
        // Second round selects the first listed file before confirming, which yields a chooser
        // wrapping a send intent.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        clickOk();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The file is shared through the content provider by its name, not by its file path.
        assertEquals(Collections.singletonList(Uri.parse("content://com.bradania.android.sdk.logs.provider/sdk_logs/" + file.getName())),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void packetLossComesFromTheServerCountsAndStopTestEndsTheRun() throws Exception {
        // The argument 10 matches the 10 percent upstream loss asserted below.
        try (PacketLossServer server = new PacketLossServer(10)) {
            PacketLossTest.startTest("127.0.0.1", server.getPort());
            long end = System.currentTimeMillis() + 30_000;
            // Waits up to 30 seconds for the server to see 250 datagrams, then sleeps 300 ms so
            // the last answers arrive.
            while (server.getDatagrams() < 250) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(100);
            }
            Thread.sleep(300);
            // 25 of 250 lost on the way up, all 225 answers arrived
            assertEquals(10.0, PacketLossTest.getPacketLossUL(), 1e-9);
            assertEquals(0.0, PacketLossTest.getPacketLossDL(), 1e-9);
            // Overall loss is 5 here, which equals both 25 of 500 packets and the average of 10
            // and 0.
            assertEquals(5.0, PacketLossTest.getPacketLoss(), 1e-9);
            PacketLossTest.stopTest();
        }

        // A socket that never replies. With no answers the loss stays null, and stopping must end
        // the sender before all 250 packets go out.
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            PacketLossTest.startTest("127.0.0.1", silent.getLocalPort());
            Thread.sleep(300);
            PacketLossTest.stopTest();
            assertNull(PacketLossTest.getPacketLoss());
            // Drains whatever the sender managed to send; 300 ms of silence means it has stopped.
            silent.setSoTimeout(300);
            int received = 0;
            try {
                for (; ; received++) {
                    silent.receive(new DatagramPacket(new byte[64], 64));
                }
            } catch (SocketTimeoutException senderEnded) {
            }
            assertTrue(received > 0 && received < 250);
        }

        // A truncated reply is skipped; the next one still counts.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            PacketLossTest.startTest("127.0.0.1", server.getLocalPort());
            // The downstream loss of 50 asserted below comes from these two replies, of which only
            // the second counts.
            for (String reply : new String[]{"SCv1|x", "SCv1|x|001|2|2"}) {
                DatagramPacket in = new DatagramPacket(new byte[64], 64);
                server.receive(in);
                // reply.length() equals the byte count only because these replies are ASCII.
                server.send(new DatagramPacket(reply.getBytes(StandardCharsets.UTF_8), reply.length(), in.getSocketAddress()));
            }
            Thread.sleep(300);
            PacketLossTest.stopTest();
            assertEquals(50.0, PacketLossTest.getPacketLossDL(), 1e-9);
        }
    }

    @Test
    public void uploadSendsRandomFramesUntilStopped() throws Exception {
        // The content length is static, so it is set here and restored in the band test.
        WebSocketUploadThread.setContentLength(32 * 1024);
        try (UploadServer server = new UploadServer()) {
            // Until its certificate is trusted, the server gets nothing.
            WebSocketUploadThread refused = new WebSocketUploadThread("127.0.0.1");
            refused.start();
            Thread.sleep(1000);
            // The connection never succeeds, so the server stays at zero bytes, and stopThread
            // must still end the thread.
            refused.stopThread();
            assertEquals(0, server.getBytesReceived());

            server.trustItsCertificate();
            WebSocketUploadThread upload = new WebSocketUploadThread("127.0.0.1");
            upload.start();
            long end = System.currentTimeMillis() + 20_000;
            // Waits up to 20 seconds for at least eight 32 KiB frames, which is 262,144 bytes.
            while (server.getBytesReceived() < 8 * 32 * 1024) {
                assertTrue(System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
            upload.stopThread();
            // After stopping, the written total must stay fixed for another 300 ms and be a whole
            // number of frames. The server can't have received more than was written.
            Thread.sleep(300);
            long written = upload.getTotalBytesWritten();
            Thread.sleep(300);
            assertEquals(written, upload.getTotalBytesWritten());
            assertEquals(0, written % (32 * 1024));
            assertTrue(server.getBytesReceived() <= written);
        }
    }

    @Test
    public void contentLengthFollowsTheSpeedBand() {
        // Each pair holds a speed and the expected size in KiB. Values on both sides of an edge
        // pin the thresholds: 999 gives 8 KiB and 1000 gives 16 KiB.
        int[][] bands = {{999, 8}, {1000, 16}, {15999, 32}, {16000, 64}, {49999, 128}, {99999, 256}, {249999, 512}, {250000, 1024}};
        for (int[] band : bands) {
            WebSocketUploadThread.calculateContentLength(band[0]);
            assertEquals(band[1] * 1024, WebSocketUploadThread.getContentLength());
        }
        // Restores the size the upload test relies on, because the value is static.
        WebSocketUploadThread.setContentLength(32 * 1024);
    }

    @Test
    public void speedTestResultIsBuiltReadBackAndSerialized() throws Exception {
        SpeedTestOptions options = new SpeedTestOptions();
        options.threads = 4;
        SpeedTestResult result = new SpeedTestResult.Builder(app)
                .targetServer(new Server("Loop", "127.0.0.1", "ZZ"))
                .downloadSpeed(50.5f).uploadSpeed(10f).ping(12)
                .testOptions(options)
                .cellInfoList(Collections.singletonList(new SCellInfo("LTE", 1234L, -95)))
                .build();
        // Changed after build, yet the result still reports 4 threads, so the result doesn't
        // follow the caller's options object.
        options.threads = 8;

        assertTrue(result.isValid());
        assertEquals("Loop (ZZ) 127.0.0.1", result.getServerInfo());
        assertEquals(4, result.getTestOptions().threads);
        // Cell info is rendered as type:id@signal followed by dBm.
        assertTrue(result.toString().contains("sCellInfoList='[LTE:1234@-95dBm]'"));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(result);
        }
        SpeedTestResult copy = (SpeedTestResult) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // The round trip is compared through toString, which covers every field it prints.
        assertEquals(result.toString(), copy.toString());
        copy.setPing(-1);
        // A ping of -1 is invalid and makes the whole result invalid.
        assertFalse(copy.isPingValid() || copy.isValid());

        // With only a server set, none of the measurements count as valid.
        SpeedTestResult unmeasured = new SpeedTestResult.Builder(app).targetServer(new Server("Loop", "127.0.0.1", "ZZ")).build();
        assertFalse(unmeasured.isValid() || unmeasured.isPingValid() || unmeasured.isDownloadSpeedValid() || unmeasured.isUploadSpeedValid());
    }

    /**
     * Presses the positive button, then runs the main looper so the click's toast or activity
     * start happens before the checks.
     */
    private static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
