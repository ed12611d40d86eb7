/*
 * Emulates an ATA disk in memory: sectors live in a sparse temporary file under /dev/shm that is
 * deleted when the channel closes. DoReadSectors and DoWriteSectors map a sector address to a byte
 * position at 512 bytes per sector, reject ranges past the configured size and return 0 on success
 * or -1 on failure. Identification, geometry and status methods return fixed values that describe
 * a ready, unlocked device without LBA48 or SCT support, and the other ATA commands throw
 * UnsupportedOperationException.
 */
package FileSystems.FileAtaDisk;

import DalmeTix.ATAChannel;
import DalmeTix.ATADeviceException;
import DalmeTix.ATADisk;
import DalmeTix.Enums.ATADeviceLocation;
import DalmeTix.SCSI.DeviceConfigurationIdentifySector;

import Common.ATAResultWithData;
import Common.ATAStatus;
import Common.AtolaLogger;
import Common.Enums.ATAResult;
import Common.Result;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class FileAtaDisk extends ATADisk implements AutoCloseable
{
	/**
	 * Shared by reads and writes, each of which sets the channel position before transferring.
	 */
	private final SeekableByteChannel __File;
	/**
	 * Returned by ChannelCommandLock, giving callers one lock per disk instance.
	 */
	private final Object __Lock = new Object();
	/**
	 * Disk size in bytes; it bounds every read and write and, divided by 512, gives SectorCount.
	 */
	private final long __Size;

	public FileAtaDisk(ATAChannel channel, long size) throws IOException
	{
		super(channel, ATADeviceLocation.dlMaster, -1, new byte[0]);

		// DELETE_ON_CLOSE ties the file's lifetime to the channel, so the file is removed when
		// close() closes it.
		Path tmp = Files.createTempFile(Paths.get("/dev/shm"), "ramAtaDisk-", "");
		__File = Files.newByteChannel(tmp, StandardOpenOption.WRITE, StandardOpenOption.READ,
				StandardOpenOption.SPARSE, StandardOpenOption.DELETE_ON_CLOSE);
		// Extend the sparse file to the full size so unwritten sectors read back as zeros.
		if (size > 0)
			__File.position(size - 1).write(ByteBuffer.wrap(new byte[1]));

		__Size = size;
	}

	@Override
	public int DoReadSectors(ByteBuffer buffer, final int deviceId, final boolean LBA48Supported,
			final boolean useDMA, final long LBA, final int LBCount, final int timeout)
	{
		// A range may end exactly at the size: on a 1 MiB disk (2048 sectors), LBA 2047 with count
		// 1 passes, while count 2 is rejected.
		if (LBA * SectorSize() + LBCount * SectorSize() > __Size)
			return -1;

		try
		{
			__File.position(LBA * SectorSize());
			int pos = buffer.position();
			int lim = buffer.limit();
			// Limiting the buffer to exactly LBCount sectors keeps the read from filling past the
			// request when the buffer is larger.
			buffer.limit(buffer.position() + LBCount * SectorSize());

			int read = __File.read(buffer);
			// The caller's buffer keeps its original position and limit, with the data
			// starting at that position.
			buffer.position(pos).limit(lim);
			// A short read, such as one reaching past the file's end, counts as failure.
			if (read != LBCount * SectorSize())
				return -1;

			return 0;
		}
		catch (IOException ex)
		{
			AtolaLogger.Write(ex);
			return -1;
		}
	}

	@Override
	public int DoWriteSectors(ByteBuffer buffer, final int deviceId, final boolean LBA48Supported, final long LBA, final int LBCount)
	{
		if (LBA * SectorSize() + LBCount * SectorSize() > __Size)
			return -1;

		try
		{
			__File.position(LBA * SectorSize());

			int pos = buffer.position();
			int lim = buffer.limit();
			// The same limit keeps the write to exactly LBCount sectors even if the buffer holds
			// more.
			buffer.limit(buffer.position() + LBCount * SectorSize());

			int read = __File.write(buffer);
			// Any byte count other than the full request is reported as failure.
			if (read != LBCount * SectorSize())
				return -1;

			// Puts position and limit back so the caller's buffer looks untouched after a
			// successful write.
			buffer.position(pos).limit(lim);
			return 0;
		}
		catch (IOException ex)
		{
			AtolaLogger.Write(ex);
			return -1;
		}
	}

	/**
	 * Closing the channel also deletes the backing file, so everything written to the disk is
	 * gone.
	 */
	@Override
	public void close() throws Exception
	{
		__File.close();
	}

	@Override
	public ATAResultWithData SetMaxAddress(long lba)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Result ReadDeviceConfigurationOverlay()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Result SetDeviceConfigurationOverlay(DeviceConfigurationIdentifySector dco)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public Result RestoreDeviceConfigurationOverlay()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public ATAResultWithData ReadNativeMaxAddressExt()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public ATAResultWithData ReadNativeMaxAddress()
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * No-op; the file backing has no power state, and the other empty hooks below likewise have
	 * nothing to control.
	 */
	@Override
	public void SetPower(boolean value)
	{
	}

	/**
	 * Returns a fixed device id; no device is opened.
	 */
	@Override
	public int OpenDevice(boolean readMode, boolean writeMode)
	{
		return 999;
	}

	@Override
	public void Close(int deviceId)
	{
	}

	@Override
	public void Uninstall()
	{
	}

	@Override
	public void AbortCurrentOperation()
	{
	}

	@Override
	public ATAResult MakeBadSCT(long lba, int timeout)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public ATAResultWithData ReadLong(long lba, int timeout)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public ATAResultWithData ReadVerifyLBA28(long LBA, short sectorCount, int timeout)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public ATAResultWithData ReadVerifyLBA48(long LBA, short sectorCount, int timeout)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String ToModelString()
	{
		return "RamAtaDisk";
	}

	@Override
	public ATAResultWithData VerifySectors(ATADeviceLocation location, long LBA, short LBCount) throws ATADeviceException
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public String FirmwareRevision()
	{
		return "RamAtaDisk";
	}

	@Override
	public String Model()
	{
		return "RamAtaDisk";
	}

	@Override
	public String SerialNumber()
	{
		return "RamAtaDisk";
	}

	@Override
	public ATAResultWithData ReadVerify(long LBA, short sectorCount, int timeout)
	{
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public boolean GetPowerOnChannel()
	{
		return true;
	}

	@Override
	public void Stop()
	{
	}

	@Override
	public void SetWritingMode(boolean value)
	{
	}

	@Override
	public int DeviceHandle()
	{
		return 1;
	}

	@Override
	public boolean IsLocked()
	{
		return false;
	}

	@Override
	public Object ChannelCommandLock()
	{
		return __Lock;
	}

	@Override
	public short CommandSet83()
	{
		return 0;
	}

	@Override
	public short UltraDMA()
	{
		return 0;
	}

	@Override
	public short SectorsPerTrackCount()
	{
		return 0;
	}

	@Override
	public short HeadCount()
	{
		return 0;
	}

	@Override
	public short CylinderCount()
	{
		return 0;
	}

	@Override
	public boolean SCTSupported()
	{
		return false;
	}

	@Override
	public boolean LBA48Supported()
	{
		return false;
	}

	@Override
	public void CancelAbortCurrentOperation()
	{
	}

	@Override
	public boolean IsAborted()
	{
		return false;
	}

	@Override
	public ATAResult WaitRDY(int millis)
	{
		return ATAResult.ataOk;
	}

	@Override
	public ATAStatus ReadStatus()
	{
		return ATAStatus.ReadyStatus();
	}

	@Override
	public ATAStatus ReadStatusImmediate()
	{
		return ATAStatus.ReadyStatus();
	}

	@Override
	public int OSDeviceId()
	{
		return 999;
	}

	@Override
	public void UpdateIdentifyData(byte[] identifyData)
	{
	}

	@Override
	public boolean IsBusy()
	{
		return false;
	}

	/**
	 * Fixed at 512 bytes; every offset in the read and write paths is derived from it.
	 */
	@Override
	public int SectorSize()
	{
		return 512;
	}

	/**
	 * Integer division drops a partial trailing sector: a 1000-byte disk reports 1 sector.
	 */
	@Override
	public long SectorCount()
	{
		return __Size / SectorSize();
	}
}
