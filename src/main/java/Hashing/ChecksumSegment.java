package Hashing;

/**
 * Checksum of one segment of a device: its first LBA, its sector count and its hex digest.
 */
public final class ChecksumSegment
{
    private final long __StartLba;
    private final long __SectorCount;
    private final String __Checksum;

    public ChecksumSegment(long startLba, long sectorCount, String checksum)
    {
        __StartLba = startLba;
        __SectorCount = sectorCount;
        __Checksum = checksum;
    }

    /**
     * Packs segments into the parameters of a response packet: a long[] of LBA and sector count
     * pairs, laid out as the client sends its segments (SBOS), and a String[] of the checksums in
     * the same order.
     */
    public static Object[] Pack(ChecksumSegment[] segments)
    {
        long[] ranges = new long[segments.length * 2];
        String[] checksums = new String[segments.length];
        for (int i = 0; i < segments.length; i++)
        {
            ranges[2 * i] = segments[i].__StartLba;
            ranges[2 * i + 1] = segments[i].__SectorCount;
            checksums[i] = segments[i].__Checksum;
        }
        return new Object[] { ranges, checksums };
    }
}
