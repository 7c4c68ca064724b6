/*
 * Checks WextMessage's byte layouts, its signing and the Hasher digest against expectations built
 * in the test. sample() sets every field and three payloads: text, a large binary one with
 * metadata, and a text one with no data. The first two tests write that message in one layout,
 * read it back with the matching reader, and use assertEndOfData to prove the reader stopped
 * exactly at the end. The hashing and signing tests recompute SHA-1 with the JDK, and sentHash
 * cuts the sent hash out of the tail of serialize(). The helpers keep no state, so the tests do
 * not depend on their order.
 */
import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.Hashtable;
import org.junit.Test;

public class WextMessageTest {

    /**
     * Sixteen consecutive byte values starting at seed, so seeds 1, 40 and 80 give ids 1..16,
     * 40..55 and 80..95, which differ at every position.
     */
    private static byte[] bytes16(int seed) {
        byte[] b = new byte[16];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) (seed + i);
        }
        return b;
    }

    /**
     * Null data or values are passed on as they are; sample() relies on this for its third
     * payload, which checks that a null payload comes back null.
     */
    private static ResponseData payload(boolean text, byte[] data, Hashtable values) {
        ResponseData p = new ResponseData();
        p.isText = text;
        p.payload = data;
        p.values = values;
        return p;
    }

    /** A message as the client builds one: headers, sender, recipient, a text and a large binary payload. */
    private static WextMessage sample() throws Exception {
        WextMessage m = new WextMessage();
        m.version = 3;
        m.messageId = bytes16(1);
        m.clientId = 0x0102030405060708L;
        m.domain = 2;
        m.action = 7;
        m.sender.alias = "alice";
        m.sender.id = bytes16(40);
        m.recipient.alias = "bob";
        m.recipient.id = bytes16(80);
        m.requestId = "c-9";
        // The comma, space and parentheses in Recipients, the é here and the € in the text check
        // that string encoding keeps punctuation and multi-byte UTF-8 characters.
        m.headers.put("Recipients", "bob,carol (C)");
        m.headers.put("Subject", "h\u00e9");
        Hashtable meta = new Hashtable();
        meta.put("Type", "image/png");
        // 20000 bytes are two full 8192-byte chunks plus a remainder of 3616, so the reader's loop
        // runs both a full pass and a short last pass.
        byte[] big = new byte[20000]; // read back in chunks of 8192
        for (int i = 0; i < big.length; i++) {
            // Because 31 is odd, i * 31 repeats only every 256 bytes, so a chunk copied to the
            // wrong offset would change the data and fail the comparison.
            big[i] = (byte) (i * 31);
        }
        m.payloads = new ResponseData[] {
                payload(true, "hello \u20ac".getBytes("UTF-8"), null),
                payload(false, big, meta),
                payload(true, null, null)};
        return m;
    }

    /**
     * Any exception counts as the end, so a reader passes only if it consumed exactly the bytes
     * the writer produced.
     */
    private static void assertEndOfData(ByteWrapper in) {
        try {
            in.readByte();
            fail("layout left unread bytes");
        } catch (Exception expected) {
        }
    }

    /**
     * These are the fields the wire and compact layouts both keep; the bytes of payload 1 are left
     * out here because the compact layout keeps only their size.
     */
    private static void assertCommonFields(WextMessage m, WextMessage back) {
        assertEquals(m.clientId, back.clientId);
        assertEquals(m.domain, back.domain);
        assertEquals(m.action, back.action);
        assertEquals(m.requestId, back.requestId);
        assertEquals(m.headers, back.headers);
        assertEquals(3, back.payloads.length);
        assertTrue(back.payloads[0].isText);
        assertArrayEquals(m.payloads[0].payload, back.payloads[0].payload);
        assertFalse(back.payloads[1].isText);
        assertNull(back.payloads[2].payload);
    }

    /** The wire layout (serialize, read by the receiving constructor) keeps every field. */
    @Test
    public void wireLayoutRoundTrip() throws Exception {
        WextMessage m = sample();
        StatusInfo s1 = new StatusInfo();
        s1.code = 4;
        s1.timestamp = 1234567890123L;
        StatusInfo s2 = new StatusInfo();
        // A negative code and timestamp check that signed values survive the layout unchanged.
        s2.code = -1;
        s2.timestamp = -5;
        m.statusData = new StatusInfo[] {s1, s2};
        byte[] wire = m.serialize();

        ByteWrapper in = new ByteWrapper(wire);
        WextMessage back = new WextMessage(in, (byte) 0);
        assertEndOfData(in);
        assertCommonFields(m, back);
        assertEquals(m.version, back.version);
        assertArrayEquals(m.messageId, back.messageId);
        assertEquals("alice", back.sender.alias);
        assertArrayEquals(m.sender.id, back.sender.id);
        assertEquals("bob", back.recipient.alias);
        assertArrayEquals(m.recipient.id, back.recipient.id);
        assertArrayEquals(m.payloads[1].payload, back.payloads[1].payload);
        assertEquals(m.payloads[1].values, back.payloads[1].values);
        assertEquals(2, back.statusData.length);
        assertEquals(4, back.statusData[0].code);
        assertEquals(1234567890123L, back.statusData[0].timestamp);
        assertEquals(-1, back.statusData[1].code);
        assertEquals(-5, back.statusData[1].timestamp);

        // Dropping only the last byte makes the reader run out mid-field; it must fail with its
        // own message instead of returning a partial message.
        byte[] cut = new byte[wire.length - 1];
        System.arraycopy(wire, 0, cut, 0, cut.length);
        try {
            new WextMessage(new ByteWrapper(cut), (byte) 0);
            fail("truncated message was read");
        } catch (Exception e) {
            assertEquals("Deserialization error...", e.getMessage());
        }
    }

    /**
     * MessageStore.storeMessage writes the message box layout, then the compact layout with the
     * box record id in boxRecordId; loadMessage splits getKey() into both ids, reads the box record
     * with deserializeMode(.., 1) and the compact record with deserialize, and merges the headers.
     */
    @Test
    public void storedLayoutsReadBackAsMessageStoreReadsThem() throws Exception {
        WextMessage m = sample();
        m.status = WextMessage.STATUS_LOCAL;
        m.read = true;
        m.recordId = 41; // message box record id
        // The box layout is written while recordId still holds the box id 41, which
        // deserializeMode(.., 1) returns as recordId.
        byte[] box = m.serializeMode(1);
        // boxRecordId takes 41 before recordId becomes compact record 6, so getKey() yields "6-41"
        // with the compact id first.
        m.boxRecordId = m.recordId;
        m.recordId = 6; // compact store record id
        m.sequence = 6;
        m.requestId = "6";
        // This header is added after the box layout was written, which is why the box copy read
        // back must not contain it.
        m.headers.put("UnsentStoreID", "2");
        byte[] compact = m.serializeCompact();
        assertEquals("6-41", m.getKey());

        ByteWrapper in = new ByteWrapper(compact);
        WextMessage entry = new WextMessage();
        entry.deserialize(in);
        assertEndOfData(in);
        assertCommonFields(m, entry);
        assertEquals("6-41", entry.getKey());
        assertEquals(6, entry.sequence);
        assertEquals(WextMessage.STATUS_LOCAL, entry.status);
        assertTrue(entry.read);
        assertNull("compact layout keeps only the size of binary payloads", entry.payloads[1].payload);

        in = new ByteWrapper(box);
        WextMessage full = new WextMessage();
        full.deserializeMode(in, 1);
        assertEndOfData(in);
        assertEquals(41, full.recordId);
        assertEquals(m.version, full.version);
        assertArrayEquals(m.messageId, full.messageId);
        assertEquals(m.clientId, full.clientId);
        assertEquals("alice", full.sender.alias);
        assertArrayEquals(m.sender.id, full.sender.id);
        assertEquals("bob", full.recipient.alias);
        assertEquals("c-9", full.requestId);
        assertNull(full.headers.get("UnsentStoreID"));
        // The text comes from the first payload, decoded as UTF-8, even though the compact layout
        // never read its bytes.
        assertEquals("hello \u20ac", full.getText());
        assertArrayEquals(m.payloads[1].payload, full.payloads[1].payload);
        assertEquals(m.payloads[1].values, full.payloads[1].values);
    }

    /** A message that came with no payloads has no text. */
    @Test
    public void messageWithoutPayloadsHasNoText() throws Exception {
        WextMessage m = sample();
        m.payloads = null;
        WextMessage back = new WextMessage(new ByteWrapper(m.serialize()), (byte) 0);
        assertNull(back.payloads);
        // With null payloads getText() returns an empty string, not null.
        assertEquals("", back.getText());
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            s.append(String.format("%02x", b[i] & 0xff));
        }
        return s.toString();
    }

    /**
     * Feeds the data in steps of length / pieces bytes, with a shorter last piece: 150 bytes in 7
     * pieces gives seven updates of 21 and one of 3. Math.max keeps the step at least 1 for inputs
     * shorter than pieces, and an empty input makes no update at all.
     */
    private static byte[] hasher(byte[] data, int pieces) {
        Hasher h = new Hasher();
        int step = Math.max(1, data.length / pieces);
        for (int off = 0; off < data.length; off += step) {
            h.update(data, off, Math.min(step, data.length - off));
        }
        byte[] out = new byte[20];
        h.digest(out, 0);
        return out;
    }

    /** Hasher is SHA-1: the FIPS 180 value, and every padding case against the JDK, whole or in pieces. */
    @Test
    public void hasherIsSha1() throws Exception {
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(hasher("abc".getBytes("US-ASCII"), 1)));
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        byte[] data = new byte[150];
        // Lengths 0 to 150 cross the 56- and 64-byte marks, where SHA-1 padding spills into an
        // extra block.
        for (int len = 0; len <= data.length; len++) {
            byte[] in = new byte[len];
            System.arraycopy(data, 0, in, 0, len);
            byte[] want = sha1.digest(in);
            assertArrayEquals("length " + len, want, hasher(in, 1));
            assertArrayEquals("length " + len + " in pieces", want, hasher(in, 7));
            // Sets the byte that the next, one-longer input adds, so successive inputs differ in
            // content and not only in length.
            data[len % data.length] = (byte) (len * 7 + 1);
        }
    }

    /**
     * Reads four bytes at off with ByteWrapper.bytesToInt, the byte order serialize() uses for its
     * length fields.
     */
    private static int intAt(byte[] b, int off) {
        return ByteWrapper.bytesToInt(new byte[] {b[off], b[off + 1], b[off + 2], b[off + 3]});
    }

    /** The hash as sent: length-prefixed, just ahead of the context data that ends serialize(). */
    private static byte[] sentHash(WextMessage m) throws Exception {
        byte[] wire = m.serialize();
        // The context data that ends serialize() has this fixed size, so end falls just after the
        // hash field.
        int end = wire.length - (1 + (1 + 2) + (1 + WextMessage.VERSION.getBytes("UTF-8").length) + 1);
        // When signed, the length 20 sits just before the 20 hash bytes; otherwise the hash field
        // is only its 0 length, in the four bytes before end.
        if (intAt(wire, end - 24) != 20) {
            assertEquals(0, intAt(wire, end - 4));
            return new byte[0];
        }
        byte[] hash = new byte[20];
        System.arraycopy(wire, end - 20, hash, 0, 20);
        return hash;
    }

    /**
     * sign() stamps status code 0 with the time and hashes clientId, domain, action, sender data,
     * that time (numbers little-endian) and the key; domain 1 actions 4 and 5 are stamped but unsigned.
     */
    @Test
    public void signHashesTheDocumentedFieldsWithTheKey() throws Exception {
        WextMessage m = sample();
        m.payloads = null;
        byte[] key = "subscriber-key".getBytes("UTF-8");
        // The stamped time must lie between this value and a clock read taken after sign().
        long before = System.currentTimeMillis();
        m.sign(key);
        assertEquals(1, m.statusData.length);
        assertEquals(0, m.statusData[0].code);
        assertTrue(m.statusData[0].timestamp >= before && m.statusData[0].timestamp <= System.currentTimeMillis());

        // Rebuilds the hash in sign()'s order: clientId and the time as 8-byte values from
        // longToBytes, domain and action as one byte each, then the sender id and the key.
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(ByteWrapper.longToBytes(m.clientId));
        sha1.update(new byte[] {m.domain, m.action});
        sha1.update(m.sender.id);
        sha1.update(ByteWrapper.longToBytes(m.statusData[0].timestamp));
        sha1.update(key);
        byte[] want = sha1.digest();
        assertArrayEquals(want, sentHash(m));

        // the same message with another action, signed in the same millisecond, gets another hash
        WextMessage other = sample();
        other.payloads = null;
        other.action = 8;
        // Signs both again until they share a millisecond, so the hashes can differ only through
        // the action, 7 against 8.
        do {
            m.sign(key);
            other.sign(key);
        } while (m.statusData[0].timestamp != other.statusData[0].timestamp);
        assertFalse(java.util.Arrays.equals(sentHash(m), sentHash(other)));

        WextMessage unsigned = sample();
        unsigned.payloads = null;
        // Domain 1 action 5 still gets the code-0 time stamp, but sentHash finds a zero-length
        // hash.
        unsigned.domain = 1;
        unsigned.action = 5;
        unsigned.sign(key);
        assertEquals(0, unsigned.statusData[0].code);
        assertEquals(0, sentHash(unsigned).length);
    }
}
