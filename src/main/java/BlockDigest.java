/**
 * Base class for digest hash algorithms working on 4 byte blocks. Data is
 * added with update(), finish() pads the data and completes the digest, and
 * reset() clears the state for new data.
 *
 */
public abstract class BlockDigest {

    private byte[] buffer = new byte[4];

    private long byteCount;

    private int bufferOffset = 0;

    /**
     * Default constructor.
     */
    protected BlockDigest() {
    }

    /**
     * Updates the buffer with a byte
     *
     * @param b
     *            Input byte.
     */
    private void updateByte(byte b) {
        // copy byte to buffer.
        buffer[bufferOffset++] = b;
        if (bufferOffset == buffer.length) {
            // process block.
            processBlock(buffer, 0);
            bufferOffset = 0;
        }
        byteCount += 1;
    }

    /**
     * Updates digest from the input data.
     *
     * @param input
     *            Input data.
     * @param inOffset
     *            Offset within input data.
     * @param length
     *            Length of input data that the algorithm will process starting
     *            from the specified offset.
     */
    public final void update(byte[] input, int inOffset, int length) {
        // fill buffer
        while (bufferOffset != 0 && length > 0) {
            updateByte(input[inOffset]);
            inOffset++;
            length--;
        }
        // process blocks
        while (length > buffer.length) {
            processBlock(input, inOffset);
            inOffset += buffer.length;
            length -= buffer.length;
            byteCount += buffer.length;
        }
        // fill buffer until finish
        while (length > 0) {
            updateByte(input[inOffset]);
            inOffset++;
            length--;
        }
    }

    /**
     * Finalizes digest computation.
     */
    public final void finish() {
        // add bit '1' to end of message.
        long originalLength = byteCount << 3;
        updateByte((byte) 0x80);
        // write zeroes to fill up buffer.
        while (bufferOffset != 0) {
            updateByte((byte) 0);
        }
        // add length of data in bits. Update() method updates byteCount
        // variable, so use saved length as parameter of method.
        processLength(originalLength);
        computeDigest();
    }

    /**
     * Clears digest state to start computing digest for new block of data.
     */
    public void reset() {
        byteCount = 0;
        bufferOffset = 0;
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
    }

    /**
     * Computes hash for the next block of data.
     *
     * @param inputBuffer
     *            Data array.
     * @param offset
     *            Offset within data array.
     */
    protected abstract void processBlock(byte[] inputBuffer, int offset);

    /**
     * Appends message length to end of hash source data.
     *
     * @param bitLength
     *            Length of original message in bits.
     */
    protected abstract void processLength(long bitLength);

    /**
     * Computes message digest.
     */
    protected abstract void computeDigest();
}
