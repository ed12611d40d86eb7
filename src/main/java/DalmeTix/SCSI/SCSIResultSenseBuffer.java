package DalmeTix.SCSI;

import DalmeTix.Enums.DataDirection;

import Common.Enums.DiskResult;
import Common.Result;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Outcome of a SCSI command as Native.ExecuteCommandSB returns it, analysed here: byte 0 the
 * SCSI status, byte 1 the host status, byte 2 the driver status, byte 3 the number of sense
 * bytes that follow from byte 4. An empty array means the command could not be sent.
 * <p>
 * A timeout reported by the host or driver gives Timeout. GOOD gives Ok; CHECK CONDITION gives
 * Ok only for NO SENSE and RECOVERED ERROR (an ATA PASS-THROUGH with CK_COND always ends that
 * way) and only when the ATA status returned in the sense data has no ERR bit. Anything else is
 * an Error. The sense data goes into the Result, where the ATA registers are read from.
 */
public class SCSIResultSenseBuffer extends SCSIResultBase
{
	private static final int SCSI_STATUS_INDEX = 0;
	private static final int HOST_STATUS_INDEX = 1;
	private static final int DRIVER_STATUS_INDEX = 2;
	private static final int SENSE_LENGTH_INDEX = 3;
	private static final int SENSE_INDEX = 4;

	private static final int SCSI_STATUS_GOOD = 0x00;
	private static final int SCSI_STATUS_CHECK_CONDITION = 0x02;

	/**
	 * DID_TIME_OUT of the SCSI host and DRIVER_TIMEOUT of the driver (low nibble).
	 */
	private static final int HOST_STATUS_TIMEOUT = 0x03;
	private static final int DRIVER_STATUS_TIMEOUT = 0x06;

	private static final int SENSE_KEY_NO_SENSE = 0x00;
	private static final int SENSE_KEY_RECOVERED_ERROR = 0x01;

	private static final int ATA_STATUS_RETURN_CODE = 0x09;
	private static final int ATA_STATUS_ERR = 0x01;

	private final byte[] __CommandResult;

	public SCSIResultSenseBuffer(byte[] commandResult, byte[] cdb, DataDirection dataDirection, ByteBuffer dataBuffer, int dataBufferSize, int timeout)
	{
		super(cdb, dataDirection, dataBuffer, dataBufferSize, timeout);
		__CommandResult = commandResult == null ? new byte[0] : commandResult;
	}

	/**
	 * The result of a command that never reached the device because it could not be opened.
	 */
	public static SCSIResultSenseBuffer OpenDeviceError(byte[] cdb, DataDirection dataDirection, ByteBuffer dataBuffer, int dataBufferSize, int timeout)
	{
		return new SCSIResultSenseBuffer(new byte[0], cdb, dataDirection, dataBuffer, dataBufferSize, timeout);
	}

	/**
	 * The sense bytes, empty when there are none.
	 */
	private byte[] SenseBuffer()
	{
		if (__CommandResult.length <= SENSE_INDEX)
			return new byte[0];

		int length = Math.min(__CommandResult[SENSE_LENGTH_INDEX] & 0xFF, __CommandResult.length - SENSE_INDEX);
		return Arrays.copyOfRange(__CommandResult, SENSE_INDEX, SENSE_INDEX + length);
	}

	/**
	 * Sense key of fixed (0x70, 0x71: byte 2) or descriptor (0x72, 0x73: byte 1) sense data, -1
	 * when there is none.
	 */
	private static int SenseKey(byte[] sense)
	{
		if (sense.length < 2)
			return -1;

		int responseCode = sense[0] & 0x7F;

		if (responseCode == 0x72 || responseCode == 0x73)
			return sense[1] & 0x0F;

		if ((responseCode == 0x70 || responseCode == 0x71) && sense.length > 2)
			return sense[2] & 0x0F;

		return -1;
	}

	/**
	 * Offset of the ATA Status Return descriptor in descriptor sense data, -1 when it is absent.
	 * Its error register is at +3 and its status register at +13.
	 */
	private static int AtaStatusDescriptorOffset(byte[] sense)
	{
		int responseCode = sense.length > 0 ? sense[0] & 0x7F : 0;
		if ((responseCode != 0x72 && responseCode != 0x73) || sense.length < 8)
			return -1;

		int end = Math.min(sense.length, 8 + (sense[7] & 0xFF));
		int offset = 8;

		while (offset + 1 < end)
		{
			if ((sense[offset] & 0xFF) == ATA_STATUS_RETURN_CODE)
				return offset + 13 < sense.length ? offset : -1;

			offset += (sense[offset + 1] & 0xFF) + 2;
		}

		return -1;
	}

	private DiskResult AnalyzeStatus(byte[] sense)
	{
		if (__CommandResult.length < SENSE_INDEX)
			return DiskResult.Error;

		int hostStatus = __CommandResult[HOST_STATUS_INDEX] & 0xFF;
		int driverStatus = __CommandResult[DRIVER_STATUS_INDEX] & 0x0F;

		if (hostStatus == HOST_STATUS_TIMEOUT || driverStatus == DRIVER_STATUS_TIMEOUT)
			return DiskResult.Timeout;

		if (hostStatus != 0)
			return DiskResult.Error;

		int scsiStatus = __CommandResult[SCSI_STATUS_INDEX] & 0xFF;

		if (scsiStatus == SCSI_STATUS_GOOD)
			return DiskResult.Ok;

		if (scsiStatus != SCSI_STATUS_CHECK_CONDITION)
			return DiskResult.Error;

		int senseKey = SenseKey(sense);
		if (senseKey != SENSE_KEY_NO_SENSE && senseKey != SENSE_KEY_RECOVERED_ERROR)
			return DiskResult.Error;

		int descriptor = AtaStatusDescriptorOffset(sense);
		if (descriptor >= 0 && (sense[descriptor + 13] & ATA_STATUS_ERR) != 0)
			return DiskResult.Error;

		return DiskResult.Ok;
	}

	@Override
	public Result Analyze(long commandTimeInNs)
	{
		byte[] sense = SenseBuffer();
		Result result = new Result(AnalyzeStatus(sense), sense, __DataBuffer, __DataBufferSize);
		result.SetElapsedTimeInNs(commandTimeInNs);

		// The ATA registers returned with the sense data give the status and error bytes.
		int descriptor = AtaStatusDescriptorOffset(sense);
		if (descriptor >= 0)
			result.SetStatus(sense[descriptor + 13], sense[descriptor + 3]);

		if (__DataDirection == DataDirection.ddIn)
			result.SetBytesResult();

		return result;
	}
}
