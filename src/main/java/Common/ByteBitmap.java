package Common;

import com.google.common.base.Preconditions;

/**
 * Up to eight flags kept in the bits of one byte, bit i for item i (e.g. one bit per disk of a
 * comparison). Bits at or above the size are always clear.
 */
public class ByteBitmap
{
    private final int __Size;
    private byte __Map;

    /**
     * All bits clear.
     */
    public ByteBitmap(int size)
    {
        this((byte) 0, size);
    }

    /**
     * Bits taken from map, e.g. (byte) -1 with size 3 sets bits 0, 1 and 2.
     */
    public ByteBitmap(byte map, int size)
    {
        Preconditions.checkArgument(size >= 0 && size <= Byte.SIZE, "size must lie in 0..8");

        __Size = size;
        __Map = (byte) (map & SizeMask(size));
    }

    private static int SizeMask(int size)
    {
        return (1 << size) - 1;
    }

    public int GetSize()
    {
        return __Size;
    }

    public boolean GetBit(int index)
    {
        Preconditions.checkElementIndex(index, __Size, "index");
        return (__Map & (1 << index)) != 0;
    }

    public void SetBit(int index, boolean value)
    {
        Preconditions.checkElementIndex(index, __Size, "index");

        if (value)
        {
            __Map = (byte) (__Map | (1 << index));
        }
        else
        {
            __Map = (byte) (__Map & ~(1 << index));
        }
    }

    /**
     * All bits as one byte; 0 when no bit is set.
     */
    public byte GetMap()
    {
        return __Map;
    }
}
