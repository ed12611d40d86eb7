/*
 * Presents a remote client's device as a ReadWritable whose reads are served by
 * ClientDeviceMappingController. Read allocates a CopyBuffer owned by this reader and hands it to
 * the controller, which fills it from the client's answer. Most control and status methods do
 * nothing or return fixed answers: WaitRDY is always ok and the status is always ready, so callers
 * never wait on this device. Channel and Location throw, so code that needs an ATA channel cannot
 * drive this reader.
 */
package MeltaNix;

import DalmeTix.ATAChannel;
import DalmeTix.ATADeviceException;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;
import DalmeTix.ReadWritable;

import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.Buffers.CopyBufferAllocatable;
import Common.Buffers.CopyBufferManager;
import Common.CopyBufferAllocationException;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;

import com.google.common.base.Preconditions;

import java.io.IOException;

public class ClientDeviceReader implements ReadWritable, CopyBufferAllocatable
{
    /**
     * Sent with every read and returned by Index; the controller matches on this value in
     * GetDevice.
     */
    private final byte __ClientDeviceId;
    private final ClientDeviceMappingController __Controller;
    /**
     * Stored as given and only returned by SectorSize; Read does not use it.
     */
    private final int __SectorSize;
    
    public ClientDeviceReader(byte clientDeviceId, int sectorSize, ClientDeviceMappingController controller)
    {
        Preconditions.checkNotNull(controller);
        __ClientDeviceId = clientDeviceId;
        __Controller = controller;
        __SectorSize = sectorSize;
    }
    
    @Override
    public void Reset()
    {
    }
    @Override
    public ATAChannel Channel()
    {
        throw new UnsupportedOperationException("This device has no Channel");
    }
    @Override
    public ATADeviceLocation Location()
    {
        throw new UnsupportedOperationException("This device has no Location");
    }
    @Override
    public ATAResult WaitRDY(int millis)
    {
        return ATAResult.ataOk;
    }
    @Override
    public void SetPower(boolean value)
    {
    }
    @Override
    public ATAStatus ReadStatusImmediate()
    {
        return ATAStatus.ReadyStatus();
    }
    @Override
    public void AbortCurrentOperation()
    {
    }
    @Override
    public void CancelAbortCurrentOperation()
    {
    }
    @Override
    public void FreeAllCopyBuffers()
    {
        CopyBufferManager.Instance().FreeAll(this);
    }
    @Override
    public DiskResultWithData  Write(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout) throws ATADeviceException, IOException
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    @Override
    public CopyBuffer Read(Block block, IOMode mode, int timeOut, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException
    {
        try
        {
            CopyBuffer buffer = CopyBufferManager.Instance().Allocate(this);
            __Controller.SendReadCommandToClient(__ClientDeviceId, block, buffer);
            return buffer;
        }
        catch(CopyBufferAllocationException ex)
        {
            AtolaLogger.Write(ex);
            return null;
        }    
    }
    @Override
    public byte Index()
    {
        return __ClientDeviceId;
    }
    /**
     * The controller calls this when it unmaps the reader; it has nothing to release.
     */
    public void Close()
    {
    }
    @Override
    public int NativePortNumber()
    {
        return -1;
    }
    @Override
    public int SectorSize()
    {
        return __SectorSize;
    }
}
