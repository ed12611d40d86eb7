/*
 * Represents an imaging target reached through RemoteImager, either an image file or a PC device,
 * behind the ReadWritable interface. It carries only a name and a type. Power, reset and ready
 * calls do nothing or report success, and the sector size is fixed at 512. Reads, writes and the
 * remaining device operations throw UnsupportedOperationException.
 */
package MeltaNix.Imaging;

import DalmeTix.ATAChannel;
import DalmeTix.ATADeviceException;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;
import DalmeTix.ReadWritable;

import Common.ATAStatus;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;

import com.google.common.base.Preconditions;

class RemoteTarget implements ReadWritable {

    private static final String E01_EXTENSION = ".E01";
    private final String __Name;
    private final RemoteTargetType __Type;
    private final RemoteImager __Remote;

    RemoteTarget(String name, RemoteImager remote, RemoteTargetType type) {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(remote);
        Preconditions.checkNotNull(type);
        __Name = name;
        __Type = type;
        __Remote = remote;
    }

    @Override
    public void Reset() {
    }

    @Override
    public ATAChannel Channel() {
        // There is no ATA channel, so callers get null.
        return null;
    }

    @Override
    public ATADeviceLocation Location() {
        return ATADeviceLocation.dlMaster;
    }

    @Override
    public ATAResult WaitRDY(int millis) {
        return ATAResult.ataOk;
    }

    @Override
    public void SetPower(boolean value) {
    }

    @Override
    public DiskResultWithData Write(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout) throws ATADeviceException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public CopyBuffer Read(Block block, IOMode mode, int timeOut, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public String Name() {
        return __Name;
    }

    public RemoteTargetType Type() {
        return __Type;
    }
    
    /**
     * The check is case-sensitive: an ImageFile named disk.E01 matches, disk.e01 does not, and a
     * PcDevice never matches.
     */
    public boolean IsE01File()
    {
        return __Type == RemoteTargetType.ImageFile && __Name.endsWith(E01_EXTENSION);
    }

    @Override
    public byte Index() {
        throw new UnsupportedOperationException("Index");
    }

    @Override
    public ATAStatus ReadStatusImmediate() {
        throw new UnsupportedOperationException("ReadStatusImmediate");
    }

    @Override
    public void AbortCurrentOperation() {
        throw new UnsupportedOperationException("AbortCurrentOperation");
    }

    @Override
    public void CancelAbortCurrentOperation() {
        throw new UnsupportedOperationException("CancelAbortCurrentOperation");
    }

    @Override
    public void FreeAllCopyBuffers() {
        throw new UnsupportedOperationException("FreeAllCopyBuffers");

    }

    @Override
    public int SectorSize() {
        return 512;
    }
}
