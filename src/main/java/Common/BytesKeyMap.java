package Common;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Map keyed by the contents of byte arrays. Get looks up a range of a larger array without
 * copying it, so a reader can find what it stored for the same bytes before (for example the
 * string they decode to) straight from a received packet. Not thread-safe.
 */
public final class BytesKeyMap
{
    private final HashMap<Key, Object> __Map = new HashMap<>();

    /**
     * The value stored for the bytes bytes[offset, offset + length), or null.
     */
    public Object Get(byte[] bytes, int offset, int length)
    {
        return __Map.get(new Key(bytes, offset, length));
    }

    /**
     * Stores value for the contents of key; key must not be changed afterwards.
     */
    public void put(byte[] key, Object value)
    {
        __Map.put(new Key(key, 0, key.length), value);
    }

    private static final class Key
    {
        private final byte[] __Bytes;
        private final int __Offset;
        private final int __Length;
        private final int __Hash;

        Key(byte[] bytes, int offset, int length)
        {
            __Bytes = bytes;
            __Offset = offset;
            __Length = length;
            int hash = 1;
            for (int i = offset; i < offset + length; i++)
            {
                hash = 31 * hash + bytes[i];
            }
            __Hash = hash;
        }

        @Override
        public int hashCode()
        {
            return __Hash;
        }

        @Override
        public boolean equals(Object other)
        {
            if (!(other instanceof Key))
            {
                return false;
            }
            Key key = (Key) other;
            return Arrays.equals(__Bytes, __Offset, __Offset + __Length, key.__Bytes, key.__Offset, key.__Offset + key.__Length);
        }
    }
}
