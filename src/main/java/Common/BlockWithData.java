package Common;

import com.google.common.base.Preconditions;

/**
 * Block of sectors together with their bytes, e.g. sectors read for the hex viewer or queued for
 * writing. The array is kept as given, not copied.
 */
public class BlockWithData extends Block
{
    private final byte[] __Data;

    public BlockWithData(long lba, long count, byte[] data)
    {
        super(lba, count);
        __Data = Preconditions.checkNotNull(data, "data");
    }

    public byte[] GetData()
    {
        return __Data;
    }
}
