/*
 * Static helpers for script commands: reading sectors from an ATA disk into a pooled byte array,
 * clamping a requested LBA range to the disk's size, and CastArrayElement overloads that turn
 * array elements into script-friendly types.
 */
package MeltaNix.Scripts;

import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.IOMode;

import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Pools.LargeByteArrayPool;

public final class ScriptHelper
{
    /**
     * Reads in DMA mode with a fixed timeout and copies the data into an array from
     * LargeByteArrayPool; a result other than Ok gives null, and the CopyBuffer is closed by
     * try-with-resources either way.
     */
    static byte[] ReadBytesFromATADisk(long startLba, int countoftlba, ATADisk disk) throws ATADeviceException
    {
        int KBTimeoutPerSector = 40_000;
        byte[] result = null;
        try (CopyBuffer buffer = disk.ReadSectors(startLba, countoftlba, IOMode.DMA, KBTimeoutPerSector))
        {
            DiskResultWithData sectorsResult = buffer.Result();
            if (sectorsResult.DiskResult().equals(DiskResult.Ok))
            {
                result = LargeByteArrayPool.Get(buffer.Size());
                buffer.Get(result, 0);
            }
        }
        return result;
    }

    static long GetStartLBA(long askedStartLBA, ATADisk disk)
    {
        if (disk == null)
            throw new IllegalArgumentException("disk");
        // An out-of-range start falls back to 0; on a 1000-sector disk, asking for 1000 or -1
        // gives 0.
        return askedStartLBA >= 0 && askedStartLBA < disk.SectorCount()
                ? askedStartLBA
                : 0;
    }

    static long GetEndLBA(long askedStartLBA, long askedEndLBA, ATADisk disk)
    {
        if (disk == null)
            throw new IllegalArgumentException("disk");
        // An end that is negative, past the disk, or before the start falls back to the last
        // sector; on a 1000-sector disk, start 500 with end 100 gives 999.
        return askedEndLBA >= 0 && askedEndLBA < disk.SectorCount() && askedEndLBA >= askedStartLBA
                ? askedEndLBA
                : disk.SectorCount() - 1;
    }

    /**
     * The byte overload converts through Helper.ToUByte into a long, while the other overloads
     * return their argument unchanged.
     */
    public static long CastArrayElement(byte element)
    {
        return Helper.ToUByte(element);
    }

    public static String CastArrayElement(String element)
    {
        return element;
    }

    public static Block CastArrayElement(Block element) { return element; }

    public static long CastArrayElement(long element)
    {
        return element;
    }
}
