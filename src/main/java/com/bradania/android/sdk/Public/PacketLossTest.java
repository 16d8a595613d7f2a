/*
 * Measures UDP packet loss to a server. startTest resets the shared static counters and starts two
 * threads on one socket. The sender sends 250 numbered packets 50 ms apart. The receiver counts
 * replies and copies the server's own received and sent counts out of each reply. The getters turn
 * these counts into percentages. The getters read the live counters, so they can be polled while a
 * test runs and still report the last test after stopTest.
 */
package com.bradania.android.sdk.Public;

import com.bradania.android.sdk.utils.SdkUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.UUID;

public class PacketLossTest {

    private static SenderThread senderThread;
    private static ReceiverThread receiverThread;
    private static DatagramSocket socket;
    /**
     * With a 50 ms pause after each send, a full run lasts about 12.5 seconds.
     */
    private static final int MAX_PACKET_COUNT = 250;
    private static InetAddress serverAddress;
    /**
     * A new UUID per test goes into every payload.
     */
    private static String testUUID;
    private static volatile int packetServerReceivedCount;
    private static volatile int packetServerSendCount;
    private static volatile int packetClientSendCount;
    private static volatile int packetClientReceivedCount;
    private static Integer port;

    public static Double getPacketLossDL() {
        // Null until at least one reply has been parsed.
        if (packetClientReceivedCount == 0) {
            return null;
        }
        // Example: the server sent 240 and 228 arrived, so |240 − 228| × 100 / 240 = 5.0. A result
        // above 100, for instance 25 received against 10 sent giving 150, returns null.
        double packetLossDL = (Math.abs(packetServerSendCount - packetClientReceivedCount) * 100.0) / packetServerSendCount;
        if (packetLossDL > 100.0) {
            return null;
        }
        return packetLossDL;
    }

    public static Double getPacketLossUL() {
        if (packetClientReceivedCount == 0) {
            return null;
        }
        // Example: 250 were sent and the server reports 245 received, so 5 × 100 / 250 = 2.0.
        double packetLossUL = (Math.abs(packetClientSendCount - packetServerReceivedCount) * 100.0) / packetClientSendCount;
        if (packetLossUL > 100.0) {
            return null;
        }
        return packetLossUL;
    }

    public static Double getPacketLoss() {
        Double packetLossDL = getPacketLossDL();
        Double packetLossUL = getPacketLossUL();
        if (packetLossDL != null && packetLossUL != null) {
            // Both directions must be known; with the examples above the result is (5.0 + 2.0) / 2
            // = 3.5.
            return (packetLossDL + packetLossUL) / 2;
        }
        return null;
    }

    /**
     * The counters are left as they are, so the getters keep the last test's figures.
     */
    public static void stopTest() {
        if (senderThread != null) {
            senderThread.interrupt();
            senderThread = null;
        }
        if (receiverThread != null) {
            receiverThread.interrupt();
            receiverThread = null;
        }
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /**
     * Ends the old threads, then resets the counters and replaces the socket and threads. Closing
     * the old socket is what unblocks the old receiver.
     */
    public static void startTest(String address, Integer port) {
        if (socket != null) {
            socket.close();
        }
        if (senderThread != null) {
            senderThread.interrupt();
        }
        if (receiverThread != null) {
            receiverThread.interrupt();
        }
        try {
            // The old threads are joined before the counters are reset, so a finishing old thread
            // cannot count into the new test.
            if (senderThread != null) senderThread.join();
            if (receiverThread != null) receiverThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        PacketLossTest.port = port;
        testUUID = UUID.randomUUID().toString();
        packetClientReceivedCount = 0;
        packetServerReceivedCount = 0;
        packetServerSendCount = 0;
        packetClientSendCount = 0;

        try {
            socket = new DatagramSocket();
            // If the socket or address lookup fails, the error is only logged and no threads
            // start.
            serverAddress = InetAddress.getByName(address);
            senderThread = new SenderThread();
            senderThread.start();
            receiverThread = new ReceiverThread();
            receiverThread.start();
        } catch (Exception e) {
            EDebug.l(e.toString());
        }
    }

    private static class ReceiverThread extends Thread {
        @Override
        public void run() {
            // A blocked receive does not end on interrupt alone, so the loop ends once the thread
            // is interrupted and a receive has returned or thrown.
            while (!isInterrupted()) {
                // Buffer to store received data
                byte[] receiveData = new byte[2048];

                // Create a DatagramPacket to receive packets
                DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

                try {
                    // Receive the packet from the server (blocking call)
                    socket.receive(receivePacket);
                    String reply = new String(receiveData, 0, receivePacket.getLength());
                    String values[] = reply.split("\\|");
                    // The reply's fields 3 and 4 are the server received and sent counts. A reply
                    // with fewer than five fields or non-numeric counts is logged and skipped.
                    packetServerReceivedCount = Integer.parseInt(values[3]);
                    packetServerSendCount = Integer.parseInt(values[4]);
                    // Only replies that parsed without error are counted.
                    packetClientReceivedCount++;
                } catch (IOException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
                    EDebug.l(e);
                }
            }
        }
    }

    private static class SenderThread extends Thread {
        @Override
        public void run() {
            for (int i = 0; i < MAX_PACKET_COUNT; i++) {
                if (isInterrupted()) {
                    return;
                }
                // The sequence is zero-padded to three digits, for example 7 becomes "007" and 249
                // stays "249".
                String seq = String.format("%03d", i);
                String payload = "SCv1|" + testUUID + "|" + seq;
                byte[] data = payload.getBytes();
                DatagramPacket packet = new DatagramPacket(data, data.length, serverAddress, port);

                try {
                    socket.send(packet);
                    // A failed send is not counted and skips the pause, so the loop moves on to
                    // the next sequence at once.
                    packetClientSendCount++;
                    SdkUtils.sleep(50L);
                } catch (Exception e) {
                    EDebug.l(e);
                }
            }
        }
    }
}
