import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;

/**
 * WextClient's ack and receipt bookkeeping, end to end over TCP: the client (with a recording
 * listener) against a peer in this test that speaks the frames the server speaks.
 */
public class WextClientTest {
    private final Vector<String> calls = new Vector<String>();
    private DataInputStream in;
    private OutputStream out;

    /** A MessengerListener noting each call: its name and its String arguments. */
    static MessengerListener recorder(final java.util.List<String> calls) {
        return (MessengerListener) Proxy.newProxyInstance(MessengerListener.class.getClassLoader(),
                new Class[] {MessengerListener.class}, (p, m, a) -> {
                    String call = m.getName();
                    for (Object o : a == null ? new Object[0] : a)
                        call += o instanceof String ? " " + o : "";
                    calls.add(call);
                    return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
    }

    private WextMessage read() throws Exception {
        byte[] head = new byte[4], body;
        in.readFully(head);
        in.readFully(body = new byte[ByteWrapper.bytesToInt(head)]);
        return new WextMessage(new ByteWrapper(body), (byte) 0);
    }

    private WextMessage read(int domain, int action) throws Exception {
        for (WextMessage m; ; )
            if ((m = read()).domain == domain && m.action == action)
                return m;
    }

    private WextMessage write(int domain, int action, String requestId, byte[] messageId) throws Exception {
        WextMessage m = new WextMessage();
        m.domain = (byte) domain;
        m.action = (byte) action;
        m.requestId = requestId;
        m.messageId = messageId;
        m.headers.put("D", "d" + messageId[0]);
        byte[] b = m.serialize();
        out.write(ByteWrapper.intToBytes(b.length));
        out.write(b);
        return m;
    }

    private static byte[] id(int seed) {
        byte[] b = new byte[16];
        Arrays.fill(b, (byte) seed);
        return b;
    }

    /** The record keys the listener was given with call name and store (the last one's). */
    private String key(String call, String store) {
        String found = null;
        for (String c : calls)
            if (c.startsWith(call + " " + store + " "))
                found = c.substring(c.lastIndexOf(' ') + 1);
        return found;
    }

    private static int record(String key) {
        return Integer.parseInt(key.substring(0, key.indexOf('-')));
    }

    /** The sent copy in Conversations after its n-th update. */
    private WextMessage update(int n) throws Exception {
        String conv = MessageStore.convboxStoreName;
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
            int count = 0;
            for (String c : calls)
                count += c.startsWith("OnUpdateMessage " + conv) ? 1 : 0;
            assertTrue(calls.toString(), count <= n && System.currentTimeMillis() < end);
            if (count == n)
                return MessageStore.readMessage(conv, record(key("OnUpdateMessage", conv)));
        }
    }

    /**
     * A queued wext goes out with its outbox record id in the first 4 bytes of its 16-byte id
     * (little-endian); the server's ack of that id drops the queued entry and marks the sent copy
     * STATUS_SENT with the ack's time; each receipt for the wire's requestId raises the status by one
     * (11, 12, ...) and is acked with its own id, a repeated receipt only acked.
     */
    @Test
    public void ackAndReceiptBookkeeping() throws Exception {
        Phone.start();
        Phone.await("Connect (Internet)");
        ServerSocket peer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.15"));
        MessageStore.putString("Wext.ServerIP", "127.0.0.15");
        MessageStore.putInt("Wext.ServerPort", peer.getLocalPort());
        MessageStore.putBytes("Wext.SubscriberID", id(7));       // as registration leaves them
        MessageStore.putBytes("Wext.SubscriberSignature", id(8));
        WextClient client = new WextClient(recorder(calls));
        client.initialize();
        client.sendWext("5550123", "hello", null, null, null, null, false);

        client.connect(true);
        Socket s = peer.accept();
        s.setSoTimeout(10000);
        in = new DataInputStream(s.getInputStream());
        out = s.getOutputStream();
        read(1, 4);                          // logon; two replies complete the connection
        write(1, 126, "", id(1));
        write(1, 126, "", id(2));
        WextMessage sent = read(2, 1);
        assertEquals(16, sent.messageId.length);
        String outbox = MessageStore.outboxStoreName;
        int queuedRecord = (sent.messageId[0] & 0xFF) | (sent.messageId[1] & 0xFF) << 8; // little-endian
        WextMessage queued = MessageStore.readMessage(outbox, queuedRecord);
        assertEquals(WextMessage.STATUS_SENDING, queued.status);  // marked as going out
        assertEquals("5550123", queued.headers.get("Recipients"));

        WextMessage ack = new WextMessage();
        ack.domain = 1;
        ack.action = 127;
        ack.messageId = id(3);
        ack.payloads = new ResponseData[] {new ResponseData()};
        ack.payloads[0].payload = sent.messageId;
        ack.statusData = new StatusInfo[] {new StatusInfo()};
        ack.statusData[0].timestamp = 1234L;
        byte[] b = ack.serialize();
        out.write(ByteWrapper.intToBytes(b.length));
        out.write(b);
        WextMessage copy = update(1);
        assertEquals(WextMessage.STATUS_SENT, copy.status);
        assertEquals("1234", copy.headers.get("SDT"));
        assertEquals(queued.getKey(), key("OnRemoveMessage", outbox));
        try {
            MessageStore.readMessage(outbox, queuedRecord);
            fail("queued entry kept after the ack");
        } catch (RuntimeException expected) {
        }

        byte[] receipt = write(2, 4, sent.requestId, id(4)).messageId;
        assertArrayEquals(receipt, read(1, 127).payloads[0].payload);
        assertEquals(11, update(2).status);
        write(2, 4, sent.requestId, id(4));    // the same receipt again
        write(2, 4, sent.requestId, id(5));
        copy = update(3);
        assertEquals(12, copy.status);
        assertEquals("d5", copy.headers.get("D"));
        Thread.sleep(1000);
        update(3);
        client.disconnect();
        peer.close();
    }
    /** A message the server sends again (its ack lost) is handled once, the very first one too. */
    @Test
    public void repeatedMessageHandledOnce() throws Exception {
        Phone.start();
        WextClient client = new WextClient(recorder(calls));
        client.initialize();
        WextMessage info = new WextMessage();
        info.domain = 1;
        info.action = 10;
        info.messageId = id(9);
        info.statusData = new StatusInfo[] {new StatusInfo()};
        client.handleIncoming(info);
        client.handleIncoming(info);
        int stored = 0;
        for (String c : calls)
            stored += c.startsWith("OnMessage " + MessageStore.convboxStoreName) ? 1 : 0;
        assertEquals(calls.toString(), 1, stored);
    }

    /** A profile reply (1,9) without birth date and gender still fills the profile and clears the first-time flag. */
    @Test
    public void profileReplyWithoutBirthDateOrGender() throws Exception {
        Phone.start();
        WextClient client = new WextClient(recorder(calls));
        client.initialize();
        MessageStore.putInt("Wext.ProfileFirstTime", 1);
        WextMessage profile = new WextMessage();
        profile.domain = 1;
        profile.action = 9;
        profile.messageId = id(6);
        profile.headers.put("FN", "Jo");
        profile.headers.put("LN", "Doe");
        client.handleIncoming(profile);
        assertTrue(calls.toString(), calls.contains("OnGetProfile Jo Doe  no"));
        assertFalse(WextClient.isProfileFirstTime());
    }
}
