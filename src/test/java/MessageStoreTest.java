import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Vector;
import org.junit.BeforeClass;
import org.junit.Test;

/** MessageStore on MicroEmulator's in-memory RMS, as the headless phone keeps it. */
public class MessageStoreTest {

    /** The headless phone: MicroEmulator's RMS in memory, Wextlet idle on its connect list. */
    @BeforeClass
    public static void phone() {
        Phone.start();
        Phone.await("Connect (Internet)");
    }

    private static WextMessage text(String text) throws Exception {
        WextMessage m = new WextMessage();
        m.domain = 2;
        m.action = 1;
        m.headers.put("Recipients", "5550100");
        m.payloads = new ResponseData[] {new ResponseData()};
        m.payloads[0].isText = true;
        m.payloads[0].payload = text.getBytes("UTF-8");
        return m;
    }

    private static String body(WextMessage m) throws Exception {
        return new String(m.payloads[0].payload, "UTF-8");
    }

    private static Vector list(String store) {
        final Vector got = new Vector();
        MessageStore.listMessages(store, new MessageSender() {
            public void handleMessage(WextMessage msg) {
                try { got.addElement(body(msg)); } catch (Exception e) { throw new RuntimeException(e); }
            }
            public void handleBatch(WextMessage[] msgs) { }
        });
        return got;
    }

    private static void assertGone(String store, int record) {
        try {
            MessageStore.readMessage(store, record);
            fail("record " + record + " of " + store + " still there");
        } catch (RuntimeException expected) {
        }
    }

    /**
     * The key is "entry record-message box record"; load, replace, delete and the unsent copy all
     * go by it, and a list comes oldest first however often a message was replaced.
     */
    @Test
    public void keysReplaceDeletesAndOrder() throws Exception {
        String conv = MessageStore.convboxStoreName;
        MessageStore.storeMessage(MessageStore.draftboxStoreName, text("draft")); // box ids run ahead
        WextMessage a = text("first"), b = text("second"), c = text("third");
        MessageStore.storeMessage(conv, a);
        MessageStore.storeMessage(conv, b);
        MessageStore.storeMessage(conv, c);
        assertEquals("1-2", a.getKey());
        assertEquals("3-4", c.getKey());
        assertEquals("first", body(MessageStore.loadMessage(conv, a.getKey())));
        assertEquals("second", body(MessageStore.readMessage(conv, 2)));

        // replaced: a new entry record, the same box record, the entry's flags and headers win
        a.status = WextMessage.STATUS_SENT;
        a.headers.put("SDT", "99");
        MessageStore.replaceMessage(conv, a);
        assertEquals("4-2", a.getKey());
        assertGone(conv, 1);
        WextMessage loaded = MessageStore.loadMessage(conv, a.getKey());
        assertEquals("first", body(loaded));
        assertEquals(WextMessage.STATUS_SENT, loaded.status);
        assertEquals("99", loaded.headers.get("SDT"));
        assertEquals(java.util.Arrays.asList("first", "second", "third"), list(conv)); // by sequence, not record id
        assertEquals(new Integer(4), MessageStore.sentMessageTags.get("1")); // by requestId: receipts find it

        // the unsent copy carries the sent one's record; loading merges it into the box copy
        WextMessage u = text("queued");
        MessageStore.storeUnsentMessage(u, 3);
        WextMessage unsent = MessageStore.loadMessage(MessageStore.outboxStoreName, u.getKey());
        assertEquals("3", unsent.headers.get("UnsentStoreID"));
        assertEquals("queued", body(unsent));

        // deletes: the entry at once, the box record on the next flush
        MessageStore.deleteMessage(conv, b.getKey());
        assertGone(conv, 2);
        MessageStore.markMessagesDeleted(conv, new String[] {a.getKey(), c.getKey()});
        assertEquals(0, list(conv).size());
        assertTrue(MessageStore.sentMessageTags.isEmpty());
        new MessageStore().run();
        for (String key : new String[] {a.getKey(), b.getKey(), c.getKey()}) {
            try {
                MessageStore.loadMessage(null, key);
                fail("box record of " + key + " kept");
            } catch (RuntimeException expected) {
            }
        }
        assertEquals("queued", body(MessageStore.loadMessage(null, u.getKey())));

        // a queued box record already gone (a copy in the drafts shares it) is passed over: the rest go, the queue empties
        WextMessage d = text("copied"), e = text("fourth");
        MessageStore.storeMessage(conv, d);
        String inConv = d.getKey();
        MessageStore.saveMessageToStore(MessageStore.draftboxStoreName, d);
        MessageStore.deleteMessage(conv, inConv);
        new MessageStore().run();
        MessageStore.storeMessage(conv, e);
        MessageStore.deleteMessage(MessageStore.draftboxStoreName, d.getKey());
        MessageStore.deleteMessage(conv, e.getKey());
        new MessageStore().run();
        try {
            MessageStore.loadMessage(null, e.getKey());
            fail("box record of " + e.getKey() + " kept");
        } catch (RuntimeException expected) {
        }
        Field queue = MessageStore.class.getDeclaredField("pendingDeletes");
        queue.setAccessible(true);
        assertTrue(((java.util.Hashtable) queue.get(null)).isEmpty());
    }

    /** Preferences come back with their types after a flush and a fresh load; missing ones give the default. */
    @Test
    public void preferencesWrittenAndReadBack() throws Exception {
        MessageStore.putString("s", "old");
        MessageStore.putInt("i", -2);
        MessageStore.putLong("l", 1L << 40);
        MessageStore.putBytes("b", new byte[] {1, 2, 3});
        new MessageStore().run();
        MessageStore.putString("s", "h\u00e9"); // a second flush replaces the one record
        new MessageStore().run();
        Field cache = MessageStore.class.getDeclaredField("preferences");
        cache.setAccessible(true);
        cache.set(null, null); // as after a restart

        assertEquals("h\u00e9", MessageStore.getString("s", "x"));
        assertEquals(-2, MessageStore.getInt("i", 7));
        assertEquals(1L << 40, MessageStore.getLong("l", 7));
        assertArrayEquals(new byte[] {1, 2, 3}, MessageStore.getBytes("b", null));
        assertEquals("x", MessageStore.getString("none", "x"));
        assertEquals(7, MessageStore.getInt("none", 7));
        assertEquals(7L, MessageStore.getLong("none", 7));
        assertArrayEquals(new byte[] {9}, MessageStore.getBytes("none", new byte[] {9}));
        assertArrayEquals(new byte[] {9}, MessageStore.getBytes("s", new byte[] {9})); // no bytes kept there
    }
}
