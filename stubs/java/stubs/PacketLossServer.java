/*
 * Stand-in for the SDK's packet-loss server (not the real service): UDP on loopback. For each
 * "SCv1|<uuid>|<seq>" datagram it counts what it received and sent for that uuid and answers
 * "SCv1|<uuid>|<seq>|<received>|<sent>", the answer itself counted as sent. Other datagrams are
 * dropped unanswered. It can stand for a lossy uplink by dropping every n-th datagram it gets.
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PacketLossServer implements AutoCloseable
{
    private final DatagramSocket socket;
    /** Per uuid: {received, sent}. */
    private final Map<String, int[]> counts = new ConcurrentHashMap<>();
    private final int dropEvery;
    private final AtomicInteger datagrams = new AtomicInteger();

    /** dropEvery: every dropEvery-th datagram is lost before it is counted; 0 loses none. */
    public PacketLossServer(int dropEvery) throws IOException
    {
        this.dropEvery = dropEvery;
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "packet-loss-server");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort()
    {
        return socket.getLocalPort();
    }

    /** Datagrams that reached the port, lost ones included. */
    public int getDatagrams()
    {
        return datagrams.get();
    }

    private void serve()
    {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed())
        {
            try
            {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                socket.receive(in);
                int n = datagrams.incrementAndGet();
                if (dropEvery > 0 && n % dropEvery == 0)
                    continue;
                String text = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                String[] parts = text.split("\\|");
                if (parts.length != 3 || !parts[0].equals("SCv1"))
                    continue;
                int[] count = counts.computeIfAbsent(parts[1], uuid -> new int[2]);
                count[0]++;
                count[1]++;
                byte[] out = (text + "|" + count[0] + "|" + count[1]).getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            }
            catch (IOException e)
            {
                // closed
            }
        }
    }

    @Override
    public void close()
    {
        socket.close();
    }
}
