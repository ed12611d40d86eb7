/*
 * Contract DoDeviceIo uses to run one part of a transfer, either a sector-aligned run at lba or
 * len bytes starting offsetIntoLba bytes into a single sector, returning an ATADisk result code.
 */
package FileSystems.BlockDevice;

import java.nio.ByteBuffer;

interface IDeviceIO
{
    public int DoWholeSectors(ByteBuffer buffer, long lba);

    public int DoPartialSector(ByteBuffer buffer, long lba, int offsetIntoLba, int len);
}
