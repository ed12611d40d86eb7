package Common;

import Common.Buffers.CopyBuffer;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Growable list of bytes used to build and receive packets. A fixed list is created with its
 * final size: its array is allocated once with exactly that length and FixedCache() hands it out
 * without a copy. A non-fixed list grows by doubling. A CopyBuffer may be linked to the list; its
 * first Size() bytes are sent after the list's own bytes, and by default the sender frees it
 * afterwards.
 */
public class ByteArrayList
{
    private static final int DEFAULT_CAPACITY = 256;

    private final boolean __IsFixed;
    private byte[] __Data;
    private int __Size;
    private CopyBuffer __LinkedBuffer;
    private boolean __FreeLinkedBufferAfterSend;

    /* Constructors */

    public ByteArrayList(int capacity, boolean isFixed)
    {
        Preconditions.checkArgument(capacity >= 0, "capacity < 0");

        __IsFixed = isFixed;
        __Data = new byte[capacity];
        __Size = 0;
        __LinkedBuffer = null;
        __FreeLinkedBufferAfterSend = true;
    }

    public ByteArrayList(boolean isFixed)
    {
        this(DEFAULT_CAPACITY, isFixed);
    }

    /**
     * Fixed list holding exactly the given bytes, e.g. an already serialized packet; the array is
     * kept as given, not copied.
     */
    public ByteArrayList(byte[] bytes)
    {
        this(0, true);
        __Data = Preconditions.checkNotNull(bytes, "bytes");
        __Size = bytes.length;
    }

    /* Class Methods */

    /**
     * Makes room for count more bytes. A fixed list is only ever grown to the exact length needed
     * (when its size was calculated too small); a non-fixed one at least doubles.
     */
    private void EnsureCapacity(int count)
    {
        final int required = __Size + count;
        if (required < 0)
        {
            throw new OutOfMemoryError("ByteArrayList size overflow");
        }

        if (required <= __Data.length)
        {
            return;
        }

        int newLength = required;
        if (!__IsFixed)
        {
            newLength = Math.max(required, Math.max(DEFAULT_CAPACITY, __Data.length * 2));
            if (newLength < 0)
            {
                newLength = required;
            }
        }

        __Data = Arrays.copyOf(__Data, newLength);
    }

    /* Public Methods */

    public void Add(byte value)
    {
        EnsureCapacity(1);
        __Data[__Size++] = value;
    }

    public void Add(byte[] bytes)
    {
        Preconditions.checkNotNull(bytes, "bytes");
        Add(bytes, 0, bytes.length);
    }

    public void Add(byte[] bytes, int offset, int length)
    {
        Preconditions.checkNotNull(bytes, "bytes");
        Preconditions.checkPositionIndexes(offset, offset + length, bytes.length);

        EnsureCapacity(length);
        System.arraycopy(bytes, offset, __Data, __Size, length);
        __Size += length;
    }

    /**
     * Adds the remaining bytes of buffer (position to limit); the position is not changed.
     */
    public void Add(ByteBuffer buffer)
    {
        Preconditions.checkNotNull(buffer, "buffer");
        final int length = buffer.remaining();

        EnsureCapacity(length);
        buffer.get(buffer.position(), __Data, __Size, length);
        __Size += length;
    }

    /**
     * Adds the first length bytes of buffer, read from index 0 up to at most its capacity,
     * whatever its position and limit; neither is changed.
     */
    public void Add(ByteBuffer buffer, int length)
    {
        Preconditions.checkNotNull(buffer, "buffer");
        Preconditions.checkArgument(length >= 0, "length < 0");

        final ByteBuffer wholeBuffer = buffer.duplicate();
        wholeBuffer.clear();

        EnsureCapacity(length);
        wholeBuffer.get(0, __Data, __Size, length);
        __Size += length;
    }

    /**
     * Count of bytes added, without the linked buffer.
     */
    public int Size()
    {
        return __Size;
    }

    /**
     * Drops the bytes and keeps the array for reuse. The linked buffer is not touched.
     */
    public void Clear()
    {
        __Size = 0;
    }

    /**
     * The bytes as an array of exactly Size() length. It is the list's own array when that is
     * exactly full (no copy), so it must not be changed while the list is used; otherwise a copy.
     */
    public byte[] Array()
    {
        return (__Data.length == __Size) ? __Data : Arrays.copyOf(__Data, __Size);
    }

    /**
     * Always a new copy of the bytes, safe to keep after the list is cleared or reused.
     */
    public byte[] ToArray()
    {
        return Arrays.copyOf(__Data, __Size);
    }

    public boolean IsFixed()
    {
        return __IsFixed;
    }

    /**
     * The list's own array without a copy. Only its first Size() bytes are valid; for a fixed list
     * whose size was calculated exactly they are all of it.
     */
    public byte[] FixedCache()
    {
        return __Data;
    }

    /**
     * Links buffer to be sent after the list's bytes.
     */
    public void Link(CopyBuffer buffer)
    {
        __LinkedBuffer = Preconditions.checkNotNull(buffer, "buffer");
    }

    /**
     * The linked buffer, null when none is linked.
     */
    public CopyBuffer LinkedBuffer()
    {
        return __LinkedBuffer;
    }

    /**
     * Whether the sender frees the linked buffer once it is sent; true unless switched off.
     */
    public boolean FreeLinkedBufferAfterSend()
    {
        return __FreeLinkedBufferAfterSend;
    }

    public void SetFreeLinkedBufferAfterSend(boolean value)
    {
        __FreeLinkedBufferAfterSend = value;
    }
}
