/**
 * SHA-1 digest on the 4 byte blocks of BlockDigest. digest() completes the
 * computation, writes the 20 byte hash and resets the state for new data.
 *
 */
public final class Hasher extends BlockDigest {

    private int h1, h2, h3, h4, h5;

    private int[] words = new int[80];

    private int wordOffset;

    public Hasher() {
        reset();
    }

    /**
     * Completes the digest and writes its 20 bytes.
     *
     * @param out
     *            Output array.
     * @param outOffset
     *            Offset within output array.
     */
    public final void digest(byte[] out, int outOffset) {
        finish();
        intToBytes(h1, out, outOffset);
        intToBytes(h2, out, outOffset + 4);
        intToBytes(h3, out, outOffset + 8);
        intToBytes(h4, out, outOffset + 12);
        intToBytes(h5, out, outOffset + 16);
        reset();
    }

    public void reset() {
        super.reset();
        h1 = 0x67452301;
        h2 = 0xefcdab89;
        h3 = 0x98badcfe;
        h4 = 0x10325476;
        h5 = 0xc3d2e1f0;
        wordOffset = 0;
        for (int i = 0; i < words.length; i++) {
            words[i] = 0;
        }
    }

    protected void processBlock(byte[] inputBuffer, int offset) {
        // big-endian word.
        words[wordOffset++] = ((inputBuffer[offset] & 0xff) << 24)
                | ((inputBuffer[offset + 1] & 0xff) << 16)
                | ((inputBuffer[offset + 2] & 0xff) << 8)
                | (inputBuffer[offset + 3] & 0xff);
        if (wordOffset == 16) {
            processWords();
        }
    }

    protected void processLength(long bitLength) {
        // the length takes the last two words of a block.
        if (wordOffset > 14) {
            processWords();
        }
        words[14] = (int) (bitLength >>> 32);
        words[15] = (int) bitLength;
    }

    protected void computeDigest() {
        processWords();
    }

    /**
     * Compresses the 16 collected words into the hash state.
     */
    private void processWords() {
        for (int i = 16; i < 80; i++) {
            int t = words[i - 3] ^ words[i - 8] ^ words[i - 14] ^ words[i - 16];
            words[i] = (t << 1) | (t >>> 31);
        }
        int a = h1, b = h2, c = h3, d = h4, e = h5;
        for (int i = 0; i < 80; i++) {
            int f;
            if (i < 20) {
                f = ((b & c) | (~b & d)) + 0x5a827999;
            } else if (i < 40) {
                f = (b ^ c ^ d) + 0x6ed9eba1;
            } else if (i < 60) {
                f = ((b & c) | (b & d) | (c & d)) + 0x8f1bbcdc;
            } else {
                f = (b ^ c ^ d) + 0xca62c1d6;
            }
            int t = ((a << 5) | (a >>> 27)) + f + e + words[i];
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = t;
        }
        h1 += a;
        h2 += b;
        h3 += c;
        h4 += d;
        h5 += e;
        wordOffset = 0;
        for (int i = 0; i < 16; i++) {
            words[i] = 0;
        }
    }

    private static void intToBytes(int value, byte[] out, int offset) {
        out[offset] = (byte) (value >>> 24);
        out[offset + 1] = (byte) (value >>> 16);
        out[offset + 2] = (byte) (value >>> 8);
        out[offset + 3] = (byte) value;
    }
}
