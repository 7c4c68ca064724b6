/**
 * A growable byte buffer with separate write and read cursors, used to build and parse binary
 * messages. Writes append at length and replace the backing array with a larger one when it fills,
 * while reads take bytes from position and refuse to pass length. Multi-byte integers are
 * little-endian, so the least significant byte comes first. A string is written as its encoded
 * byte count in 7-bit groups, followed by its bytes in CHARSET. Read failures are thrown as
 * unchecked exceptions through rethrowUnchecked, so no method declares a checked exception.
 */
public final class ByteWrapper
{
    /**
     * Counts only the valid bytes, written or wrapped, not the size of the backing array.
     */
    public final int getLength()
    {
        return length;
    }

    /**
     * getBuffer hands out this array itself, so it can be longer than length, and it becomes stale
     * once a write grows the buffer.
     */
    private byte[] buffer;
    /**
     * The next write index, and the limit that reads may not pass.
     */
    private int length;
    /**
     * The next read index; writes never move it, so data written after reading starts can still be
     * read.
     */
    private int position;
    /**
     * Kept equal to buffer.length by the constructors and by each growth step.
     */
    private int capacity;
    /**
     * Public, static and mutable: a change affects readString and writeString in every instance.
     */
    public static String CHARSET = "UTF-8";


    /**
     * The array is stored, not copied, so the caller's changes show up until a write replaces it;
     * all of it counts as readable data.
     */
    public ByteWrapper(byte[] buffer)
    {
        this.buffer = buffer;
        length = this.buffer.length;
        capacity = length;
        position = 0;
    }

    /**
     * Starts empty; with maxLength 0 the first writeByte grows the capacity to 1.
     */
    public ByteWrapper(int maxLength)
    {
        capacity = maxLength;
        buffer = new byte[capacity];
        length = 0;
        position = 0;
    }

    /**
     * Copies only the first length bytes, so spare capacity is left out.
     */
    public final byte[] toByteArray()
    {
        byte[] ret = new byte[length];

        for (int i = 0; i < length; i++)
        {
            ret[i] = buffer[i];
        }
        return ret;
    }

    public final byte[] getBuffer()
    {
        return buffer;
    }

    public final void writeByte(byte value)
    {
        // Doubles the capacity, plus one, when at most one free slot remains. For example, capacity
        // 4 grows to 9 when the fourth byte is written; a full or empty array grows too.
        if (length >= capacity - 1)
        {
            capacity = (capacity << 1) + 1;
            byte[] temp = new byte[capacity];

            for (int i = 0; i < length; i++)
            {
                temp[i] = buffer[i];
            }
            buffer = temp;
        }
        buffer[length++] = value;
    }

    public final void writeBytes(byte[] value)
    {
        // Grows when the new bytes would fill the array exactly or overflow it. The new size,
        // twice the old plus value.length, always fits: capacity 9, length 5 and 4 new bytes give
        // 9 >= 9, so the capacity becomes 22.
        if (length + value.length >= capacity)
        {
            capacity = (capacity << 1) + value.length;
            byte[] temp = new byte[capacity];

            for (int i = 0; i < length; i++)
            {
                temp[i] = buffer[i];
            }
            buffer = temp;
        }

        for (int i = 0; i < value.length; i++)
        {
            buffer[length++] = value[i];
        }
    }

    /**
     * Position stays unchanged on failure, because the check comes before the increment.
     */
    public final byte readByte()
    {
        try
        {
            if (position >= length)
            {
                throw new Exception("Invalid Bytewrapper array index");
            }
            return buffer[position++];
        }
        catch (Exception exception)
        {
            throw rethrowUnchecked(exception);
        }
    }

    public final byte[] readBytes(int count)
    {
        try
        {
            // With position 3 and length 5, a count of 2 passes and a count of 3 fails; a negative
            // count fails too, before any array is allocated.
            if (count < 0 || count > length - position)
            {
                throw new Exception("Invalid Bytewrapper array index");
            }
            byte[] rynb = new byte[count];

            for (int i = 0; i < count; i++)
            {
                rynb[i] = buffer[position++];
            }
            return rynb;
        }
        catch (Exception exception)
        {
            throw rethrowUnchecked(exception);
        }
    }

    /**
     * Fills the whole given array, whose name hides the field; this.buffer is the wrapper's data.
     * An empty array reads nothing.
     */
    public final void readFully(byte[] buffer)
    {
        try
        {
            int count = buffer.length;

            if (count > length - position)
            {
                throw new Exception("Invalid Bytewrapper array index");
            }
            for (int i = 0; i < count; i++)
            {
                buffer[i] = this.buffer[position++];
            }
        }
        catch (Exception exception)
        {
            throw rethrowUnchecked(exception);
        }
    }

    public final byte[] readOptionalBytes()
    {
        // Any non-zero flag means present; the 16 bytes follow with no length of their own.
        byte present = readByte();

        if (present == 0)
        {
            return null;
        }
        return readBytes(16);
    }

    public final String readString()
    {
        try
        {
            int count = 0;
            byte currentBits;
            byte shift = 0;

            // The count comes in 7-bit groups, lowest first, and a set high bit means another byte
            // follows. Bytes 0xAC 0x02 give 44 + (2 << 7) = 300. A sixth byte is refused once
            // shift reaches 35.
            do
            {
                if (shift == 5 * 7)
                {
                    throw new Exception("Format_Bad7BitInt32onRead");
                }
                currentBits = readByte();
                count |= (currentBits & ((1 << 7) - 1)) << (shift & 31);
                shift += 7;
            }
            while ((currentBits & (1 << 7)) != 0);
            String str = "";

            // A count of 0 reads no bytes and yields an empty string.
            if (count > 0)
            {
                byte[] buff = readBytes(count);
                try
                {
                    str = new String(buff, CHARSET);
                }
                catch (Exception ex)
                {
                    // A decoding failure gives marker text instead of an exception; the bytes have
                    // already been consumed either way.
                    str = "**ERR DECODING**";
                }
            }
            return str;
        }
        catch (Exception exception)
        {
            throw rethrowUnchecked(exception);
        }
    }

    public final boolean readBoolean()
    {
        return readByte() != 0;
    }

    /**
     * Reads only indices 0 to 3. The loop starts at the most significant byte, index 3, and shifts
     * it up, so {1, 0, 0, 0} gives 1.
     */
    public static int bytesToInt(byte[] buffer)
    {
        int value = 0x0;

        for (int i = 0x3; i >= 0x0; i--)
        {
            value = (value << 8) | (buffer[i] & 0xFF);
        }
        return value;
    }

    public static long bytesToLong(byte[] buffer)
    {
        long value = 0x0;

        for (int i = 0x7; i >= 0x0; i--)
        {
            // The long mask stops a negative byte from being sign-extended over the bytes already
            // placed.
            value = (value << 8) | (buffer[i] & 0xFFL);
        }
        return value;
    }

    public static byte[] intToBytes(int value)
    {
        byte[] buffer = new byte[0x4];
        int index = 0;

        for (int i = 0; i < 4; i++)
        {
            // The byte cast keeps only the low 8 bits, so the arithmetic shift of a negative value
            // does no harm.
            buffer[index++] = (byte) value;
            value = value >> 8;
        }
        return buffer;
    }

    public static byte[] longToBytes(long value)
    {
        byte[] buffer = new byte[0x8];
        int index = 0;

        for (int i = 0; i < 8; i++)
        {
            buffer[index++] = (byte) value;
            value = value >> 8;
        }
        return buffer;
    }

    /**
     * Reads back the 4-byte layout that writeInt and intToBytes produce.
     */
    public final int readInt()
    {
        byte[] buff = readBytes(4);

        return bytesToInt(buff);
    }

    public final long readLong()
    {
        byte[] buff = readBytes(8);

        return bytesToLong(buff);
    }

    public final void writeBoolean(boolean value)
    {
        writeByte(value == false ? (byte) 0 : (byte) 1);
    }

    /**
     * Writes the same byte order as longToBytes, lowest byte first.
     */
    public final void writeLong(long value)
    {
        writeByte((byte) value);
        writeByte((byte) (value >> 8));
        writeByte((byte) (value >> 16));
        writeByte((byte) (value >> 24));
        writeByte((byte) (value >> 32));
        writeByte((byte) (value >> 40));
        writeByte((byte) (value >> 48));
        writeByte((byte) (value >> 56));
    }

    public final void writeInt(int value)
    {
        for (int i = 0; i < 4; i++)
        {
            writeByte((byte) value);
            value = value >> 8;
        }
    }

    /**
     * Writes into the first four bytes of the caller's array and leaves the wrapper alone; the
     * array needs at least 4 elements.
     */
    public static void writeIntInto(int value, byte[] buffer)
    {
        int index = 0;

        for (int i = 0; i < 4; i++)
        {
            buffer[index++] = (byte) value;
            value = value >> 8;
        }
    }

    public final void writeString(String s)
    {
        try
        {
            // Null and empty both become a single zero byte, so readString returns "" for both.
            if (s == null || s.length() == 0)
            {
                writeLength7(0);
            }
            else
            {
                // The prefix counts encoded bytes, not characters, which is what readString
                // consumes.
                byte[] bytes = s.getBytes(CHARSET);
                writeLength7(bytes.length);
                writeBytes(bytes);
            }
        }
        catch (Exception exception)
        {
            throw rethrowUnchecked(exception);
        }
    }

    /**
     * 300 is written as (byte)(300 | 0x80) = 0xAC, then 300 >> 7 = 2 as 0x02, which is the layout
     * readString decodes.
     */
    private void writeLength7(int value)
    {
        while (value >= 128)
        {
            writeByte((byte) (value | (1 << 7)));
            value = value >> 7;
        }
        writeByte((byte) value);
    }

    /**
     * Only the flag and the raw bytes are written, with no length. A 16-byte array matches what
     * readOptionalBytes reads.
     */
    public final void writeNullableBytes(byte[] bytes)
    {
        if (bytes == null)
        {
            writeByte((byte) 0);
        }
        else
        {
            writeByte((byte) 1);
            writeBytes(bytes);
        }
    }

    // Rethrows the given exception unchanged without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // The erased cast lets checked exceptions pass undeclared; the RuntimeException return
        // type lets callers write "throw", so the compiler sees that branch end.
        throw (T) thrown;
    }
}
