package Common;

import java.nio.ByteBuffer;

/**
 * JNI bindings of the common native library (random fill, subsequence search, entropy, LZ4
 * compression). Only the declarations are in Java; all buffers must be direct ByteBuffers.
 */
public final class Native
{
    /**
     * Loads the library when the class is first used, before any native method is called.
     */
    static
    {
        Helper.LoadNativeLibrary("Common");
    }

    private Native()
    {
    }

    /**
     * Fills size bytes of buffer, from index 0, with random data.
     */
    public static native void FillRandomly(ByteBuffer buffer, int size);

    /**
     * Searches data from index fromIndex up to its limit for all capacity() bytes of subsequence.
     * Indexes are absolute; the positions of both buffers are ignored and left unchanged.
     *
     * @return absolute index of the first match, -1 when there is none
     */
    public static native int FindSubsequence(ByteBuffer data, int fromIndex, ByteBuffer subsequence);

    /**
     * Shannon entropy of size bytes of buffer starting at absolute index offset, in percent of
     * its 8 bits per byte maximum (0 for one repeated value, 100 for evenly spread bytes).
     */
    public static native double CalculateEntropy(ByteBuffer buffer, int offset, int size);

    /**
     * LZ4-compresses sourceSize bytes of source, from index 0, into destination from index 0.
     *
     * @param compressionPercent wanted compressed size in percent of sourceSize, given to the
     *                           native compressor (CopyBufferManager passes 75)
     * @return compressed size in bytes, 0 when the data could not be compressed
     */
    public static native int CompressBufferLZ4(ByteBuffer source, int sourceSize, ByteBuffer destination, int compressionPercent);
}
