package DalmeTix.SCSI;

import Common.Helper;

import java.nio.ByteBuffer;

/**
 * Bridge to the native "SCSI" library, which sends commands to /dev/sd* devices through SG_IO;
 * only the declarations are in Java. Data buffers are direct ByteBuffers, device ids the handles
 * OpenDevice returned, timeouts in milliseconds.
 */
public class Native
{
	static
	{
		Helper.LoadNativeLibrary("SCSI");
	}

	/**
	 * Returns a handle, or a negative value when the device cannot be opened.
	 */
	static native int OpenDevice(String devicePath, boolean readMode, boolean writeMode);

	static native void CloseDevice(int deviceId);

	/**
	 * Sends TEST UNIT READY to the device node.
	 */
	static native int TestUnitReady(String devicePath);

	/**
	 * Runs the CDB and returns the SCSI, host and driver status bytes, the sense length and the
	 * sense data, as SCSIResultSenseBuffer reads them; an empty array when the command could not
	 * be sent. dataTransferFlag is one of SCSIDisk.SCSI_DATA_*.
	 */
	static native byte[] ExecuteCommandSB(int deviceId, byte[] cdb, int cdbLength, int dataTransferFlag, ByteBuffer dataBuffer, int dataBufferSize, int offset, int timeout);

	/**
	 * Runs the CDB and returns the status already classified, as SCSIResultNativelyAnalyzed
	 * reads it.
	 */
	public static native int ExecuteCommand(int deviceId, byte[] cdb, int cdbLength, int dataTransferFlag, ByteBuffer dataBuffer, int dataBufferSize, int offset, int timeout);

	/**
	 * VERIFY of the sectors; 0 on success.
	 */
	static native int ScsiVerify(int deviceId, boolean isLBA48, long LBA, short sectorCount, int timeout);

	/**
	 * READ into the buffer; returns the ATA-style code that ATADisk.CheckDoReadResult judges.
	 */
	static native int ScsiRead(ByteBuffer buffer, int deviceId, boolean LBA48Supported, long LBA, int LBCount, int sectorSize, int timeout);

	static native int ScsiWrite(int deviceId, boolean LBA48Supported, ByteBuffer buffer, long LBA, int LBCount, int sectorSize, int timeout);

	/**
	 * READ through ATA PASS-THROUGH; the code is as for ScsiRead.
	 */
	static native int ReadPassThrough(ByteBuffer buffer, int deviceId, boolean LBA48Supported, boolean useDMA, long LBA, int LBCount, int sectorSize, int timeout);
}
