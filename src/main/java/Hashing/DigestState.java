package Hashing;

/**
 * Saved intermediate state of a digest: the bytes that its native library gives back to resume
 * the hash later, with the hash type they belong to.
 */
public final class DigestState
{
    private final HashType __Type;
    private final byte[] __Bytes;
    private final int __BytesCount;

    public DigestState(HashType type, byte[] bytes, int bytesCount)
    {
        __Type = type;
        __Bytes = bytes;
        __BytesCount = bytesCount;
    }

    public HashType Type()
    {
        return __Type;
    }

    /**
     * The state bytes themselves, not a copy.
     */
    public byte[] Bytes()
    {
        return __Bytes;
    }

    public long BytesCount()
    {
        return __BytesCount;
    }

    @Override
    public String toString()
    {
        return String.format("DigestState(%s, %d bytes)", __Type, __BytesCount);
    }
}
