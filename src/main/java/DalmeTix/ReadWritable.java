package DalmeTix;

import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.Enums.IOMode;

import Common.ATAStatus;
import Common.Block;
import Common.Buffers.CopyBuffer;
import Common.DiskResultWithData;
import Common.Enums.ATAResult;

import java.io.IOException;

/**
 * Anything the workers can read blocks from and write blocks to: a disk on a channel, an
 * emulated disk, an image file target or a device of the client.
 */
public interface ReadWritable
{
	void Reset();

	/**
	 * The channel the device is on, or null for targets that have none.
	 */
	ATAChannel Channel();

	ATADeviceLocation Location();

	byte Index();

	int SectorSize();

	ATAResult WaitRDY(int millis);

	void SetPower(boolean value);

	ATAStatus ReadStatusImmediate();

	void AbortCurrentOperation();

	void CancelAbortCurrentOperation();

	DiskResultWithData Write(CopyBuffer copyBuffer, long lba, int sectorCount, int timeout) throws ATADeviceException, IOException;

	CopyBuffer Read(Block block, IOMode mode, int timeOut, boolean useReadLong, boolean useTwoAllocationCount) throws ATADeviceException;

	/**
	 * Frees the copy buffers the device still holds.
	 */
	void FreeAllCopyBuffers();
}
