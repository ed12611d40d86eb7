/*
 * Adapts an ATADisk to the BlockDevice interface. DoDeviceIo splits each byte-addressed read or
 * write into a leading partial sector, a run of whole sectors and a trailing partial sector, and
 * hands each part to the ReadIo or WriteIo helper. read and write return nothing: they turn the
 * raw integer result into a DiskResultWithData and store it on the disk, and callers fetch it
 * afterwards through LastReadResult or LastWriteResult. deviceLock hands out the disk's channel
 * command lock, so callers serialise against other commands on the same channel.
 */
package FileSystems.BlockDevice;

import DalmeTix.AHCI.AHCIDisk;
import DalmeTix.ATADisk;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.DiskResultWithData;
import Common.Enums.DiskResult;

import de.zalteno.fs.BlockDevice;
import de.zalteno.fs.ReadOnlyException;

import java.io.IOException;
import java.nio.ByteBuffer;

public class ATADiskBlockDevice implements BlockDevice
{
    private final ATADisk __Disk;
    private final ReadIo __DeviceReadIo;
    private final WriteIo __DeviceWriteIo;
    private final Object __DeviceLock;

    public ATADiskBlockDevice(final ATADisk disk)
    {
        if (disk == null)
        {
            throw new IllegalArgumentException("disk");
        }

        __Disk = disk;
        // Both helpers get the same value, but WriteIo passes it only to the read half of a
        // partial-sector write; whole-sector write commands are issued without it.
        final int timeout = 2 * 10000;
        __DeviceReadIo = new ReadIo(disk, timeout);
        __DeviceWriteIo = new WriteIo(disk, timeout);
        __DeviceLock = __Disk.ChannelCommandLock();
    }

    DiskResultWithData LastReadResult()
    {
        return __Disk.LastReadResult();
    }

    DiskResultWithData LastWriteResult()
    {
        return __Disk.LastWriteResult();
    }

    /**
     * Chooses the read or write check by whether io is the read helper. A true result makes
     * DoDeviceIo stop and return that code without running the later parts.
     */
    private boolean CheckResult(final IDeviceIO io, final int result)
    {
        if (io == __DeviceReadIo)
        {
            if (ATADisk.CheckDoReadResult(result))
            {
                return true;
            }
        }
        else
        {
            if (ATADisk.CheckDoWriteResult(result))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Worked example with 512-byte sectors, offset 1000 and 2000 bytes: firstSector is 1 and
     * firstSectorOffset is 488. That gives 24 leading bytes in sector 1, then 1976 bytes left,
     * which are 3 whole sectors (2 to 4) and 440 trailing bytes in sector 5.
     */
    private int DoDeviceIo(final IDeviceIO io, final long offset, final ByteBuffer buffer)
            throws IOException
    {
        int result = 0;

        final int bytesPerSector = getSectorSize();
        final int size = buffer.remaining();

        final long firstSector = offset / bytesPerSector;
        final int firstSectorOffset = (int) (offset % bytesPerSector);
        // An aligned offset gives 0 here, so no leading partial sector is done and the
        // whole-sector run starts at firstSector itself.
        final int firstSectorLen = Math.min(size, firstSectorOffset == 0 ? 0 : bytesPerSector - firstSectorOffset);

        final int fullSectorsCount = (size - firstSectorLen) / bytesPerSector;
        final int lastSectorBytes = (size - firstSectorLen) % bytesPerSector;

        if (firstSectorLen > 0)
        {
            // Each limit is measured from the current position, so every helper call must advance
            // position past the bytes it handled. Otherwise the next part would cover the wrong
            // bytes.
            buffer.limit(buffer.position() + firstSectorLen);
            result = io.DoPartialSector(buffer, firstSector, firstSectorOffset, firstSectorLen);
            if (CheckResult(io, result))
            {
                return result;
            }
        }

        if (fullSectorsCount > 0)
        {
            buffer.limit(buffer.position() + fullSectorsCount * bytesPerSector);
            // Skips the first sector when its tail was already handled as a partial sector.
            result = io.DoWholeSectors(buffer, firstSector + (firstSectorLen > 0 ? 1 : 0));
            if (CheckResult(io, result))
            {
                return result;
            }
        }

        if (lastSectorBytes > 0)
        {
            buffer.limit(buffer.position() + lastSectorBytes);
            result = io.DoPartialSector(buffer, firstSector + (firstSectorLen > 0 ? 1 : 0) + fullSectorsCount,
                    0, lastSectorBytes);

            if (CheckResult(io, result))
            {
                return result;
            }
        }

        // Returns the last part's result, or 0 when the buffer had nothing remaining and no part
        // ran.
        return result;
    }

    /**
     * Builds a result that reports zero transferred blocks but still carries the command result
     * and the status and error bytes.
     */
    private DiskResultWithData SetZeroDataResult(final DiskResult scsiResult,
            final int readCommandResult, final ATAStatus status)
    {
        final DiskResultWithData res = new DiskResultWithData(scsiResult, 0, readCommandResult, 0);

        res.SetStatus(status.StatusByte(), status.ErrorByte());

        return res;
    }

    @Override
    public long getSize() throws IOException
    {
        return __Disk.SectorCount() * getSectorSize();
    }

    @Override
    public void read(final long devOffset, final ByteBuffer byteBuffer) throws IOException
    {
        if (byteBuffer == null)
        {
            throw new IllegalArgumentException("byteBuffer");
        }

        DiskResultWithData res = DiskResultWithData.Create(DiskResult.Error, 0);

        try
        {
            //Checking target device state before call
            ATAStatus status = ATAStatus.Create((byte) 0, (byte) 0);

            // AHCI disks are first waited on until ready. A wait timeout is reported with command
            // result 2 and an all-zero status.
            if (__Disk instanceof AHCIDisk)
            {
                final AHCIDisk ahciDisk = (AHCIDisk) __Disk;
                final ATAResultWithData waitRes = new ATAResultWithData(ahciDisk.WaitBeforeReadWrite(), 0L);
                if (waitRes.IsTimeout())
                {
                    res = SetZeroDataResult(DiskResult.Timeout, 2, status);
                    return;
                }
            }

            //Do read
            final int result = DoDeviceIo(__DeviceReadIo, devOffset, byteBuffer);
            // The low byte of the result is the status register and the next byte is the error
            // register.
            status = ATAStatus.Create((byte) (result & 0xFF), (byte) (result >> 0x08));

            //Checking target device result
            final int timeout = 0x10000;
            // Bit 0x10000 marks a timeout. It is tested before the error check, so a result such
            // as 0x10051 is reported as Timeout even though its status byte 0x51 may carry an
            // error.
            if ((result & timeout) == timeout)
            {
                res = SetZeroDataResult(DiskResult.Timeout, result, status);
                return;
            }

            if (result < 0 || status.Error)
            {
                res = SetZeroDataResult(DiskResult.Error, result, status);
                return;
            }

            //Evaluating disk result
            final int bytesPerSector = getSectorSize();
            // Rounds the buffer's remaining bytes up to whole sectors (1000 bytes on 512-byte
            // sectors gives 2), using the buffer as DoDeviceIo left it.
            final int lbCount = (int) Math.ceil((double) byteBuffer.remaining() / bytesPerSector);
            res = DiskResultWithData.Create(DiskResult.Ok, lbCount);
        }
        catch (final Exception e)
        {
            // Exceptions thrown after the null check, including alignment errors from the helpers,
            // become a stored result instead of propagating. Callers must therefore inspect
            // LastReadResult.
            AtolaLogger.WriteError(e);
            res = new DiskResultWithData(e);
        }
        finally
        {
            // A pending abort overrides every outcome, success included. It also clears the abort
            // flag so later operations run normally.
            if (__Disk.IsAborted())
            {
                __Disk.CancelAbortCurrentOperation();
                res = DiskResultWithData.Create(DiskResult.Aborted, 0);
            }
            __Disk.SetLastReadResult(res.DiskResult());
        }
    }

    @Override
    public void write(final long devOffset, final ByteBuffer byteBuffer)
            throws ReadOnlyException, IOException, IllegalArgumentException
    {
        if (byteBuffer == null)
        {
            throw new IllegalArgumentException("byteBuffer");
        }

        DiskResultWithData res = DiskResultWithData.Create(DiskResult.Error, 0);

        try
        {
            //Checking target device state before call
            ATAStatus status = ATAStatus.Create((byte) 0, (byte) 0);

            if (__Disk instanceof AHCIDisk)
            {
                final AHCIDisk ahciDisk = (AHCIDisk) __Disk;
                final ATAResultWithData waitRes = new ATAResultWithData(ahciDisk.WaitBeforeReadWrite(), 0L);
                if (waitRes.IsTimeout())
                {
                    res = SetZeroDataResult(DiskResult.Timeout, 2, status);
                    return;
                }
            }

            //Perform target device write operation
            final int result = DoDeviceIo(__DeviceWriteIo, devOffset, byteBuffer);

            // Write results are decoded differently from reads: 0 means success, 2 means timeout,
            // and any other value is an error.
            if (result == 0)
            {
                final int bytesPerSector = getSectorSize();
                final int lbCount = (int) Math.ceil((double) byteBuffer.remaining() / bytesPerSector);
                res = DiskResultWithData.Create(DiskResult.Ok, lbCount);
                res.SetStatus(status.StatusByte(), status.ErrorByte());
            }
            else if (result == 2)
            {
                res = SetZeroDataResult(DiskResult.Timeout, result, status);
            }
            else
            {
                res = SetZeroDataResult(DiskResult.Error, result, status);
            }
        }
        catch (final Exception e)
        {
            AtolaLogger.WriteError(e);
            res = new DiskResultWithData(e);
        }
        finally
        {
            __Disk.SetLastWriteResult(res.DiskResult());
        }
    }

    @Override
    public void flush()
    {
        // Each write is sent to the disk within write itself, so nothing is held here to flush.
        return;
    }

    @Override
    public int getSectorSize()
    {
        return __Disk.SectorSize();
    }

    public long GetSectorCount()
    {
        return __Disk.SectorCount();
    }

    @Override
    public void close()
    {
        __Disk.Close(__Disk.DeviceHandle());
    }

    @Override
    public boolean isClosed()
    {
        // A negative device handle is treated as closed.
        return __Disk.DeviceHandle() < 0;
    }

    @Override
    public boolean isReadOnly()
    {
        // Always reports the device as writable.
        return false;
    }

    @Override
    public Object deviceLock()
    {
        return __DeviceLock;
    }
}
