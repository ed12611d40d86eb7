/*
 * Base for emulated disks, which present as the master device with index 0 and a generated
 * 512-byte identify block. Each Read and Write first sleeps for the configured operation time and
 * then hands off to the subclass's ReadInternal or WriteInternal. Lifecycle and power methods do
 * nothing, and WaitRDY always reports ataOk.
 */
package DalmeTix.Emulators;

import DalmeTix.ATAChannel;
import DalmeTix.ATADevice;
import DalmeTix.ATADeviceException;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;
import DalmeTix.ReadWritable;

import Common.AtolaLogger;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;
import Common.Helper;

public abstract class EmulatedDiskBase extends ATADevice implements ReadWritable
{
	public EmulatedDiskBase(ATAChannel channel, int operationTime,
		long sectorsCount)
	{
		// The identify data is built by a static method, because the instance fields are not yet
		// set while the super constructor runs.
		super(channel, ATADeviceLocation.dlMaster , (byte) 0, CreateIdentifyData(sectorsCount));
		__OperationTime = operationTime;
		__SectorsCount = sectorsCount;
	}

	@Override
	public byte Index()
	{
		return 0;
	}

	@Override
	public void Uninstall()
	{
	}

	@Override
	public void Stop()
	{
	}

	@Override
	public void Reset()
	{
		AtolaLogger.Write("Resetting device " + toString());
	}

	/**
	 * Sets bit 2 of byte 167 to advertise LBA48 support. It then writes the sector count
	 * little-endian into bytes 200 to 207, so 0x0102 gives byte 200 = 0x02, byte 201 = 0x01 and
	 * zeros after that.
	 */
	private static final byte[] CreateIdentifyData(long sectorCount)
	{
		byte[] identifyData = new byte[512];
		final int LBA48_BYTE = 167;
		final int BYTE_BITS_COUNT = 8;
		identifyData[LBA48_BYTE] |= (1 << 2);
		int shift = 0;
		for (int i = 200; i <= 207; i++)
		{
			identifyData[i] = (byte)((sectorCount >> shift) & 0xFF);
			shift += BYTE_BITS_COUNT;
		}
		return identifyData;
	}

	abstract DiskResultWithData WriteInternal(CopyBuffer copyBuffer, long lba, int lbCount, int timeout)
		throws ATADeviceException;


	abstract CopyBuffer ReadInternal(Block block, int timeOut, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException;

	private final int __OperationTime;
	final long __SectorsCount;

	@Override
	public DiskResultWithData Write(CopyBuffer copyBuffer, long LBA, int LBCount, int timeout)
		throws ATADeviceException
	{
		// The sleep stands in for device latency before the subclass performs the write.
		Helper.ThreadSleep(__OperationTime);
		return WriteInternal(copyBuffer, LBA, LBCount, timeout);
	}

	@Override
	public CopyBuffer Read(Block block, IOMode ioMode, int timeOut, boolean useReadLong, boolean useTwoAllocationCount)
		throws ATADeviceException
	{
		Helper.ThreadSleep(__OperationTime);
		return ReadInternal(block, timeOut, useReadLong, useTwoAllocationCount);
	}

	@Override
	public void SetPower(boolean value)
	{
	}

	@Override
	public ATAResult WaitRDY(int millis)
	{
		return ATAResult.ataOk;
	}

	@Override
	public void FreeAllCopyBuffers()
	{

	}
}
