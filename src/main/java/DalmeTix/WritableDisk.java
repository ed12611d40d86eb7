/*
 * Wraps a readable and writable disk, which must be an ATADisk or an emulated disk, and exposes
 * writing plus a few ATA-only controls. Write, Channel and GetReadWritable go straight to the
 * wrapped disk, while port, writing mode and channel power reach the ATADisk and otherwise return
 * fixed defaults.
 */
package DalmeTix;

import DalmeTix.Emulators.EmulatedDiskBase;

import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferAllocatable;
import Common.DiskResultWithData;

import com.google.common.base.Preconditions;

import java.io.IOException;

public class WritableDisk implements CopyBufferAllocatable {

    private final ReadWritable __Disk;

    public WritableDisk(ReadWritable disk) {
        Preconditions.checkNotNull(disk);
        Preconditions.checkArgument(disk instanceof ATADisk || disk instanceof EmulatedDiskBase);
        __Disk = disk;
    }

    public DiskResultWithData Write(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout) throws ATADeviceException, IOException {
        return __Disk.Write(copyBuffer, lba, sectorCount, timeout);
    }

    @Override
    public int NativePortNumber() {

        // Non-ATA disks report port -1.
        if (!IsAtaDisk())
            return -1;

        return AtaDisk().NativePortNumber();
    }

    public ATAChannel Channel() {
        return __Disk.Channel();
    }

    public ReadWritable GetReadWritable() {
        return __Disk;
    }

    /**
     * Relies on the wrapped disk also being an ATADevice; the cast throws otherwise.
     */
    public int SectorSize() {
        return ((ATADevice)__Disk).SectorSize();
    }

    public int MaxReadWriteSectorCount() {
        return ((ATADevice)__Disk).MaxReadWriteSectorCount();
    }

    public void SetWritingMode(boolean value) {
        // Writing mode has no effect unless the disk is an ATADisk.
        if (!IsAtaDisk())
            return;

        AtaDisk().SetWritingMode(value);
    }

    private ATADisk AtaDisk()  {
        return (ATADisk)__Disk;
    }

    public boolean GetPowerOnChannel() {
        // Non-ATA disks always report channel power as on.
        if (!IsAtaDisk())
            return true;

        return AtaDisk().GetPowerOnChannel();
    }

    private boolean IsAtaDisk() {
        return __Disk instanceof ATADisk;
    }

}
