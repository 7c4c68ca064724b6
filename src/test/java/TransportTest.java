import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;

/** The framing of both transports, against a peer in this test on loopback 127.0.0.15. */
public class TransportTest {
    private static final String HOST = "127.0.0.15";
    private final Vector<String> got = new Vector<String>();

    private static WextMessage msg(int domain, int action, String requestId) {
        WextMessage m = new WextMessage();
        m.domain = (byte) domain;
        m.action = (byte) action;
        m.requestId = requestId;
        m.headers.put("Recipients", "5550100");
        return m;
    }

    /** Bytes in a row: byte[] as they are, a Number as one byte, a WextMessage as 4-byte LE length + serialize(). */
    private static byte[] bytes(Object... parts) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Object p : parts) {
            if (p instanceof Number) {
                b.write(((Number) p).intValue());
            } else {
                byte[] m = p instanceof byte[] ? (byte[]) p : ((WextMessage) p).serialize();
                if (p instanceof WextMessage)
                    b.write(new byte[] {(byte) m.length, (byte) (m.length >> 8), (byte) (m.length >> 16), 0});
                b.write(m);
            }
        }
        return b.toByteArray();
    }

    private void awaitGot(int n) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; got.size() < n; Thread.sleep(20))
            assertTrue("got only " + got, System.currentTimeMillis() < end);
    }

    /**
     * TCP: each message goes out as its length (4 bytes, little-endian) and serialize(); frames read
     * back whole, end of stream reported; a bad length closes the connection and is reported too.
     */
    @Test
    public void socketFrames() throws Exception {
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName(HOST));
        SocketClient client = new SocketClient();
        assertTrue(client.connect(HOST, peer.getLocalPort()));
        DialogListener listener = new DialogListener() {
            public void onDisconnected(String reason) { got.add("closed: " + reason); }
            public void onMessage(WextMessage m) { got.add(m.domain + "/" + m.action + " " + m.requestId); }
            public void onProgress(int percent, String status) { }
        };
        client.startListening(listener);
        Socket s = peer.accept();
        WextMessage big = msg(2, 1, "c1");
        big.payloads = new ResponseData[] {new ResponseData()};
        big.payloads[0].payload = new byte[70000];   // a length over 16 bits
        client.sendMessage(big);
        byte[] sent = new byte[bytes(big).length];
        new DataInputStream(s.getInputStream()).readFully(sent);
        assertArrayEquals(bytes(big), sent);

        OutputStream out = s.getOutputStream();
        byte[] two = bytes(msg(2, 2, "r1"), msg(1, 9, "r2"));
        out.write(two, 0, 30);                       // frames arrive in pieces
        out.flush();
        Thread.sleep(100);
        out.write(two, 30, two.length - 30);
        s.close();
        awaitGot(3);
        assertEquals(Arrays.asList("2/2 r1", "1/9 r2", "closed: Connection closed"), got);

        assertTrue(client.connect(HOST, peer.getLocalPort()));
        client.startListening(listener);
        s = peer.accept();
        s.getOutputStream().write(new byte[] {0, 0, 0, 0});
        awaitGot(4);
        assertTrue(got.toString(), got.get(3).startsWith("closed: Error while receiving data"));
        s.setSoTimeout(5000);
        assertEquals(-1, s.getInputStream().read());
        peer.close();
    }

    /**
     * HTTP: a POST body is a count byte, then (length, message) pairs, one for sendMessage and one
     * each for sendBatch; the answer is read the same way, and one with a bad count is dropped; a
     * send with no server throws.
     */
    @Test
    public void httpBodies() throws Exception {
        final Vector<byte[]> posted = new Vector<byte[]>();
        final byte[][] answer = new byte[1][];
        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, 80), 5);
        http.createContext("/Wext", ex -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            for (int c; (c = in.read()) != -1; )
                body.write(c);
            posted.add(body.toByteArray());
            ex.sendResponseHeaders(200, answer[0].length);
            ex.getResponseBody().write(answer[0]);
            ex.close();
        });
        http.start();
        ServerConnection c = new ServerConnection();
        try {
            c.configure(new ResultListener() {
                public void onProgress(int progress, String text) { }
                public void onMessage(WextMessage m) { got.add(m.domain + "/" + m.action + " " + m.requestId); }
            }, HOST);
            WextMessage a = msg(2, 1, "a"), b = msg(1, 126, "b");

            answer[0] = bytes(2, msg(2, 2, "r1"), msg(1, 127, "r2"));
            c.sendMessage(a);
            assertArrayEquals(bytes(1, a), posted.get(0));
            assertEquals(Arrays.asList("2/2 r1", "1/127 r2"), got);

            answer[0] = bytes(101, msg(2, 2, "r3"));
            c.sendBatch(new WextMessage[] {a, b});
            assertArrayEquals(bytes(2, a, b), posted.get(1));
            assertEquals(2, got.size());
        } finally {
            http.stop(0);
        }
        try {
            c.sendMessage(msg(2, 1, "a"));
            fail("sendMessage with no server");
        } catch (IOException expected) { }
        try {
            c.sendBatch(new WextMessage[] {msg(2, 1, "a")});
            fail("sendBatch with no server");
        } catch (IOException expected) { }
    }
}
