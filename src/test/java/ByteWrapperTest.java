import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class ByteWrapperTest {

    private static String repeat(char c, int n) {
        char[] a = new char[n];
        Arrays.fill(a, c);
        return new String(a);
    }

    private static void assertFails(String message, Runnable read) {
        try {
            read.run();
            fail("expected: " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    /** String length prefix: 7 bits a byte, low group first, high bit = more follows. */
    @Test
    public void stringLengthPrefixIsSevenBitAtEachBoundary() {
        int[] lengths = {0, 127, 128, 16383, 16384};
        int[][] prefixes = {{0x00}, {0x7F}, {0x80, 0x01}, {0xFF, 0x7F}, {0x80, 0x80, 0x01}};
        for (int i = 0; i < lengths.length; i++) {
            ByteWrapper w = new ByteWrapper(2);
            w.writeString(repeat('x', lengths[i]));
            byte[] out = w.toByteArray();
            assertEquals(prefixes[i].length + lengths[i], out.length);
            for (int j = 0; j < prefixes[i].length; j++) {
                assertEquals("length " + lengths[i] + " byte " + j, (byte) prefixes[i][j], out[j]);
            }
            assertEquals(repeat('x', lengths[i]), new ByteWrapper(out).readString());
        }
    }

    /** The prefix counts UTF-8 bytes, not characters; null writes as "" and strings follow each other. */
    @Test
    public void stringsRoundTripAsUtf8() {
        ByteWrapper w = new ByteWrapper(4);
        w.writeString("h\u00e9llo \u20ac");
        w.writeString(null);
        w.writeString("next");
        byte[] out = w.toByteArray();
        assertEquals(10, out[0]);
        ByteWrapper r = new ByteWrapper(out);
        assertEquals("h\u00e9llo \u20ac", r.readString());
        assertEquals("", r.readString());
        assertEquals("next", r.readString());
    }

    /** Numbers are little-endian, in the static helpers and in the stream. */
    @Test
    public void numbersAreLittleEndian() {
        byte[] b = new byte[4];
        ByteWrapper.writeIntInto(0x12C456F8, b);
        assertArrayEquals(new byte[] {(byte) 0xF8, 0x56, (byte) 0xC4, 0x12}, b);
        assertEquals(0x12C456F8, ByteWrapper.bytesToInt(b));
        ByteWrapper.writeIntInto(-2, b);
        assertArrayEquals(new byte[] {(byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, b);
        assertEquals(-2, ByteWrapper.bytesToInt(b));
        assertArrayEquals(b, ByteWrapper.intToBytes(-2));
        assertEquals(-3L, ByteWrapper.bytesToLong(ByteWrapper.longToBytes(-3L)));

        ByteWrapper w = new ByteWrapper(1);
        w.writeInt(0x01020304);
        w.writeLong(0x1122334455667788L);
        byte[] out = w.toByteArray();
        assertEquals(12, out.length);
        assertEquals(0x04, out[0]);
        assertEquals((byte) 0x88, out[4]);
        ByteWrapper r = new ByteWrapper(out);
        assertEquals(0x01020304, r.readInt());
        assertEquals(0x1122334455667788L, r.readLong());
    }

    /** Writes grow a wrapper made from a full array, and one made with no capacity (MessageStore's empty settings). */
    @Test
    public void writesGrowAFullOrEmptyBuffer() {
        ByteWrapper w = new ByteWrapper(new byte[] {1, 2});
        w.writeByte((byte) 3);
        assertArrayEquals(new byte[] {1, 2, 3}, w.toByteArray());
        ByteWrapper e = new ByteWrapper(0);
        e.writeInt(5);
        assertEquals(5, new ByteWrapper(e.toByteArray()).readInt());
    }

    /** Reads stop at the end of the data; they throw the checked Exception the code raises. */
    @Test
    public void readsPastTheEndFail() {
        String bad = "Invalid Bytewrapper array index";
        ByteWrapper r = new ByteWrapper(new byte[] {7});
        r.readByte();
        assertFails(bad, () -> r.readByte());
        assertFails(bad, () -> new ByteWrapper(new byte[] {5, 'a', 'b'}).readString());
        assertFails(bad, () -> new ByteWrapper(new byte[3]).readInt());
        assertFails(bad, () -> new ByteWrapper(new byte[2]).readBytes(-1));
        assertFails(bad, () -> new ByteWrapper(new byte[2]).readFully(new byte[3]));
        assertFails(bad, () -> new ByteWrapper(new byte[] {1, 0}).readOptionalBytes());
        // a length prefix of more than 5 groups is refused
        assertFails("Format_Bad7BitInt32onRead", () -> new ByteWrapper(new byte[] {-1, -1, -1, -1, -1, 1}).readString());
    }

    /** Optional bytes: flag 0 is null, otherwise exactly 16 bytes follow. */
    @Test
    public void optionalBytesAreFlagThenSixteenBytes() {
        byte[] id = new byte[16];
        id[0] = 9;
        id[15] = -9;
        ByteWrapper w = new ByteWrapper(4);
        w.writeNullableBytes(null);
        w.writeNullableBytes(id);
        w.writeByte((byte) 42);
        ByteWrapper r = new ByteWrapper(w.toByteArray());
        assertNull(r.readOptionalBytes());
        assertArrayEquals(id, r.readOptionalBytes());
        assertEquals(42, r.readByte());
    }
}
